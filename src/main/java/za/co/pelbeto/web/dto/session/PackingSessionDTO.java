/*
 * Serializable packing session with chained Lombok accessors. It holds the planning, start and end
 * times, a status held as text, the session totals and its lines.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A packing session with its totals and lines.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class PackingSessionDTO implements INgDataType<PackingSessionDTO>, Serializable
{

	private static final long serialVersionUID = 1L;

	private UUID id;
	private String name;
	private OffsetDateTime planningDate;
	private OffsetDateTime startDate;
	private OffsetDateTime endDate;
	private String status;
	/**
	 * Wildcard type because ResultsDTO is self-typed; any ResultsDTO instance fits.
	 */
	private ResultsDTO<?> results;
	/**
	 * Starts as an empty list, unlike PackingSessionLineDTO's lists, which start null.
	 */
	private List<PackingSessionLineDTO> lines = new ArrayList<>();
}
