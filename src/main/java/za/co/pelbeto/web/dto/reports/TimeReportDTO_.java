/*
 * Static JPA metamodel for TimeReportDTO. The provider fills the volatile attributes at startup
 * and leaves them null before then, while the String constants give the same field names for
 * string-based Criteria paths.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(TimeReportDTO.class)
public abstract class TimeReportDTO_
{
	public static final String ID = "id";
	public static final String DATE = "date";
	public static final String TIME_RESULT = "timeResult";
	public static volatile EntityType<TimeReportDTO> class_;
	public static volatile SingularAttribute<TimeReportDTO, UUID> id;
	public static volatile SingularAttribute<TimeReportDTO, LocalDateTime> date;
	public static volatile SingularAttribute<TimeReportDTO, ReportDTO> timeResult;
}
