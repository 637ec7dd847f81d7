/*
 * Lists the attributes of SeasonReportDTO for typed Criteria queries: a UUID id, an Integer year,
 * a Boolean migrated flag and a list of SessionReportDTO, each with a matching name constant.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(SeasonReportDTO.class)
public abstract class SeasonReportDTO_ {

	public static volatile EntityType<SeasonReportDTO> class_;
	public static volatile SingularAttribute<SeasonReportDTO, UUID> id;
	public static volatile SingularAttribute<SeasonReportDTO, Integer> year;
	public static volatile SingularAttribute<SeasonReportDTO, Boolean> migrated;
	/**
	 * A join through sessionReports gives a ListJoin over SessionReportDTO, producing one result
	 * row per session report unless the query is distinct.
	 */
	public static volatile ListAttribute<SeasonReportDTO, SessionReportDTO> sessionReports;

	public static final String ID = "id";
	public static final String YEAR = "year";
	public static final String MIGRATED = "migrated";
	public static final String SESSION_REPORTS = "sessionReports";
}
