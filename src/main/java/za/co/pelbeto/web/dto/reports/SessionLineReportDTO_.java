/*
 * Lists the attributes of SessionLineReportDTO for typed Criteria queries, pairing each
 * provider-assigned handle with a constant that holds the same attribute name. Renaming a field of
 * the entity means updating both the handle and the constant.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(SessionLineReportDTO.class)
public abstract class SessionLineReportDTO_ {

	public static volatile EntityType<SessionLineReportDTO> class_;
	/**
	 * pkId is the entity's key, so a lookup that must return exactly one row filters on this
	 * handle or on PK_ID, not on id.
	 */
	public static volatile SingularAttribute<SessionLineReportDTO, UUID> pkId;
	/**
	 * The domain id of the line, not the key. A lookup through it may match more than one row.
	 */
	public static volatile SingularAttribute<SessionLineReportDTO, UUID> id;
	public static volatile SingularAttribute<SessionLineReportDTO, String> lineName;
	public static volatile SingularAttribute<SessionLineReportDTO, ReportDTO> lineReport;
	/**
	 * A join through stationResults gives a ListJoin over SessionStationReportDTO, whose rows
	 * carry the session_line_report_id foreign key.
	 */
	public static volatile ListAttribute<SessionLineReportDTO, SessionStationReportDTO> stationResults;
	public static volatile SingularAttribute<SessionLineReportDTO, LocalDateTime> first;
	public static volatile SingularAttribute<SessionLineReportDTO, LocalDateTime> last;

	public static final String PK_ID = "pkId";
	public static final String ID = "id";
	public static final String LINE_NAME = "lineName";
	public static final String LINE_REPORT = "lineReport";
	public static final String STATION_RESULTS = "stationResults";
	public static final String FIRST = "first";
	public static final String LAST = "last";
}
