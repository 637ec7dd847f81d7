/*
 * Serializable per-session record with chained Lombok accessors. It holds the name, report name,
 * season, dates, the status held as the name of an enum constant, a system flag, completed steps,
 * bonus structure, totals and lines. isActive reads the status text back against the enum.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.constants.enumerations.PackingSessionStatus;

/**
 * What a packing shed keeps about each of its packing sessions: name, dates, status and the
 * session's totals when they were last worked out.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class PackingSessionMetaDataDTO implements INgDataType<PackingSessionMetaDataDTO>, Serializable
{

	private static final long serialVersionUID = 1L;

	private UUID packingSessionId;
	private String packingSessionName;
	private String reportName;
	/**
	 * Primitive int and boolean fields read as 0 and false when they are never set, unlike the
	 * boxed fields elsewhere.
	 */
	private int packingSessionSeason;
	private OffsetDateTime packingSessionPlanningDate;
	private OffsetDateTime packingSessionStartDate;
	private OffsetDateTime packingSessionEndDate;
	/**
	 * The name of a PackingSessionStatus constant.
	 */
	private String status;
	private boolean system;
	private PackingSessionCompletedStepsDTO steps;
	private PackingSessionBonusStructureDTO bonusStructure;
	private ResultsDTO<?> results;
	private List<PackingSessionLineDTO> lines;

	/**
	 * A session is active while it is started and not yet finalized.
	 */
	public boolean isActive()
	{
		// Calling equals on the constant's text means a null status gives false instead of
		// throwing; any other status name also gives false.
		return PackingSessionStatus.PackingSessionStarted.toString().equals(status);
	}
}
