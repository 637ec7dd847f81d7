/*
 * Static JPA metamodel for SessionStationStaffTimesheetReportDTO. The persistence provider sets
 * the volatile attributes at startup, and they stay null before then. The String constants name
 * the entity's fields for string-based paths.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(SessionStationStaffTimesheetReportDTO.class)
public abstract class SessionStationStaffTimesheetReportDTO_
{
	public static final String                                                                 PK_ID      = "pkId";
	public static final String                                                                 ID         = "id";
	public static final String                                                                 START_TIME = "startTime";
	public static final String                                                                 END_TIME   = "endTime";
	public static final String                                                                 RESULTS    = "results";

	public static volatile EntityType<SessionStationStaffTimesheetReportDTO>                   class_;

	/**
	 * The key attribute, and the only one that picks out a single timesheet report row.
	 */
	public static volatile SingularAttribute<SessionStationStaffTimesheetReportDTO, UUID>      pkId;
	/**
	 * The domain id of the timesheet, not the key. A lookup through it may match more than one row.
	 */
	public static volatile SingularAttribute<SessionStationStaffTimesheetReportDTO, UUID>      id;
	/**
	 * startTime and endTime can be null, so an overlap test such as startTime < x and endTime > y
	 * leaves out rows with an open end unless it adds isNull checks.
	 */
	public static volatile SingularAttribute<SessionStationStaffTimesheetReportDTO, LocalDateTime> startTime;
	public static volatile SingularAttribute<SessionStationStaffTimesheetReportDTO, LocalDateTime> endTime;
	public static volatile SingularAttribute<SessionStationStaffTimesheetReportDTO, ReportDTO>     results;
}
