/*
 * Static JPA metamodel for SessionReportDTO, used to build type-checked Criteria queries. The
 * persistence provider fills the volatile attribute fields when the persistence unit starts, so
 * they read null before then. The String constants can be used at any time with Root.get(String),
 * which resolves them by name, so they must match the entity's field names exactly. Renaming a
 * field in SessionReportDTO without changing this class breaks both forms.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

import za.co.pelbeto.web.dto.DashboardConfigDTO;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@StaticMetamodel(SessionReportDTO.class)
public abstract class SessionReportDTO_
{
	public static final String                                 ID                 = "id";
	public static final String                                 SESSION_NAME       = "sessionName";
	public static final String                                 SESSION_PLAN_TIME  = "sessionPlanTime";
	public static final String                                 SESSION_START_TIME = "sessionStartTime";
	public static final String                                 SESSION_END_TIME   = "sessionEndTime";
	public static final String                                 SCALE_OR_BARCODE   = "scaleOrBarcode";
	public static final String                                 CONFIG             = "config";
	public static final String                                 DASHBOARD_CONFIG   = "dashboardConfig";
	public static final String                                 FIRST              = "first";
	public static final String                                 LAST               = "last";
	/**
	 * The entity type as a whole, set by the provider together with the attributes below.
	 */
	public static volatile EntityType<SessionReportDTO>        class_;
	public static volatile SingularAttribute<SessionReportDTO, UUID>                            id;
	public static volatile SingularAttribute<SessionReportDTO, String>                          sessionName;
	public static volatile SingularAttribute<SessionReportDTO, LocalDateTime>                   sessionPlanTime;
	public static volatile SingularAttribute<SessionReportDTO, LocalDateTime>                   sessionStartTime;
	public static volatile SingularAttribute<SessionReportDTO, LocalDateTime>                   sessionEndTime;
	/**
	 * A ListAttribute rather than a SingularAttribute because the field is a List. Join through
	 * it, as in root.join(SessionReportDTO_.scaleOrBarcode), to filter on the child rows.
	 */
	public static volatile ListAttribute<SessionReportDTO, ScaleOrBarcodeDTO>                   scaleOrBarcode;
	public static volatile SingularAttribute<SessionReportDTO, PackingSessionBonusStructureDTO> config;
	public static volatile SingularAttribute<SessionReportDTO, DashboardConfigDTO>              dashboardConfig;
	/**
	 * first and last are nullable, so a Criteria predicate on them should allow for null, for
	 * example with isNull.
	 */
	public static volatile SingularAttribute<SessionReportDTO, LocalDateTime>                   first;
	public static volatile SingularAttribute<SessionReportDTO, LocalDateTime>                   last;
}
