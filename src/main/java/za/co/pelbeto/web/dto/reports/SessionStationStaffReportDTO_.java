/*
 * Static JPA metamodel for SessionStationStaffReportDTO. The provider sets the volatile attributes
 * at startup, so they are null before the persistence unit starts. The String constants hold the
 * entity's field names for string-based Criteria paths. Keep every entry in step with the entity's
 * fields, including the initialised name parts.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(SessionStationStaffReportDTO.class)
public abstract class SessionStationStaffReportDTO_
{
	public static final String                                                 PK_ID                   = "pkId";
	public static final String                                                 ID                      = "id";
	public static final String                                                 STAFF_NAME              = "staffName";
	public static final String                                                 STAFF_FIRST_NAME        = "staffFirstName";
	public static final String                                                 STAFF_LAST_NAME         = "staffLastName";
	public static final String                                                 STAFF_NUMBER            = "staffNumber";
	public static final String                                                 TIMESHEETS              = "timesheets";
	public static final String                                                 TIMESHEET_ENTRIES       = "timesheetEntries";
	public static final String                                                 LAST_WEIGHED_LOG_TIME   = "lastWeighedLogTime";
	public static final String                                                 LAST_SCANNED_LOG_TIME   = "lastScannedLogTime";
	public static volatile EntityType<SessionStationStaffReportDTO>            class_;
	/**
	 * The key attribute, to use when a query must hit exactly one staff report row.
	 */
	public static volatile SingularAttribute<SessionStationStaffReportDTO, UUID>                          pkId;
	/**
	 * The domain id of the staff member, not the key. A lookup through it may match more than one
	 * row.
	 */
	public static volatile SingularAttribute<SessionStationStaffReportDTO, UUID>                          id;
	public static volatile SingularAttribute<SessionStationStaffReportDTO, String>                        staffName;
	/**
	 * staffFirstName and staffLastName are separate from staffName, so a search on the full name
	 * does not match the parts, nor the reverse.
	 */
	public static volatile SingularAttribute<SessionStationStaffReportDTO, String>                        staffFirstName;
	public static volatile SingularAttribute<SessionStationStaffReportDTO, String>                        staffLastName;
	public static volatile SingularAttribute<SessionStationStaffReportDTO, String>                        staffNumber;
	public static volatile SingularAttribute<SessionStationStaffReportDTO, ReportDTO>                     timesheets;
	/**
	 * Joining through this attribute multiplies result rows by the number of timesheet entries.
	 * Use distinct where one row per staff report is wanted.
	 */
	public static volatile ListAttribute<SessionStationStaffReportDTO, SessionStationStaffTimesheetReportDTO> timesheetEntries;
	/**
	 * Both are nullable, and a SQL comparison with null is not true, so range predicates on them
	 * skip rows whose time is unset.
	 */
	public static volatile SingularAttribute<SessionStationStaffReportDTO, LocalDateTime>                 lastWeighedLogTime;
	public static volatile SingularAttribute<SessionStationStaffReportDTO, LocalDateTime>                 lastScannedLogTime;
}
