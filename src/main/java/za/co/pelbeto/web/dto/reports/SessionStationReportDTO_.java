/*
 * Static JPA metamodel for SessionStationReportDTO, filled by the persistence provider at startup.
 * The volatile attributes are null until then, while the String constants are fixed and match the
 * entity's field names. Queries that need exactly one row per station report should go through
 * pkId, the entity's key.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(SessionStationReportDTO.class)
public abstract class SessionStationReportDTO_
{
	public static final String                                      PK_ID                = "pkId";
	public static final String                                      ID                   = "id";
	public static final String                                      STATION_NAME         = "stationName";
	public static final String                                      STATION_RESULTS      = "stationResults";
	public static final String                                      SESSION_STAFF_RESULTS = "sessionStaffResults";
	public static final String                                      INTAKE               = "intake";
	public static final String                                      FIRST                = "first";
	public static final String                                      LAST                 = "last";
	public static volatile EntityType<SessionStationReportDTO>      class_;
	/**
	 * The key attribute, so a find or an equality test on it returns at most one row.
	 */
	public static volatile SingularAttribute<SessionStationReportDTO, UUID>                              pkId;
	/**
	 * The domain id of the station, not the key. A lookup through it may match more than one row.
	 */
	public static volatile SingularAttribute<SessionStationReportDTO, UUID>                              id;
	public static volatile SingularAttribute<SessionStationReportDTO, String>                            stationName;
	public static volatile SingularAttribute<SessionStationReportDTO, ReportDTO>                         stationResults;
	/**
	 * Joining through this attribute reaches the SessionStationStaffReportDTO rows, giving one
	 * joined row per staff report of the station.
	 */
	public static volatile ListAttribute<SessionStationReportDTO, SessionStationStaffReportDTO>          sessionStaffResults;
	/**
	 * Typed Boolean because metamodel attributes use the wrapper for the primitive intake field.
	 * Compare it with cb.isTrue or cb.equal(path, true).
	 */
	public static volatile SingularAttribute<SessionStationReportDTO, Boolean>                            intake;
	public static volatile SingularAttribute<SessionStationReportDTO, LocalDateTime>                     first;
	public static volatile SingularAttribute<SessionStationReportDTO, LocalDateTime>                     last;
}
