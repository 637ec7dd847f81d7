/*
 * Names each persistent attribute of DashboardConfigDTO for the JPA static metamodel in two
 * parallel forms. One form is String constants holding the attribute names. The other is static
 * typed attribute handles that the persistence provider fills in when it builds the metamodel.
 * Criteria queries can refer to attributes through either form instead of spelling names inline,
 * and the typed handles also give Path objects of the matching Java type. The class is abstract
 * and holds only static members, so it is never instantiated.
 */
package za.co.pelbeto.web.dto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(DashboardConfigDTO.class)
public abstract class DashboardConfigDTO_
{

	/**
	 * Each constant must equal the field name in DashboardConfigDTO exactly, because JPA resolves
	 * string paths such as root.get(ORDER) by attribute name. Renaming a field without renaming
	 * its constant makes that lookup fail at run time.
	 */
	public static final String ID = "id";
	public static final String ORDER = "order";
	public static final String DASHBOARD_REPORT_NAME = "dashboardReportName";
	public static final String DASHBOARD_NAME = "dashboardName";
	public static final String TYPE = "type";
	public static final String START_STATION = "startStation";
	public static final String END_STATION = "endStation";
	public static final String INTERVAL = "interval";
	public static final String SHOW_LEGEND = "showLegend";
	public static final String SHOW_TITLE = "showTitle";
	public static final String SHOW_GRID_LINES = "showGridLines";
	public static final String GRID_BACK_COLOUR = "gridBackColour";
	public static final String GRID_LINE_COLOUR = "gridLineColour";
	public static final String SHOW_WASTE = "showWaste";
	public static final String WASTE_COLOUR = "wasteColour";
	public static final String WASTE_BORDER_COLOUR = "wasteBorderColour";
	public static final String WASTE_TEXT_COLOUR = "wasteTextColour";
	public static final String SHOW_AVERAGE_WASTE_LINE = "showAverageWasteLine";
	public static final String WASTE_AVERAGE_LINE_COLOUR = "wasteAverageLineColour";
	public static final String PACKED_COLOUR = "packedColour";
	public static final String PACKED_BORDER_COLOUR = "packedBorderColour";
	public static final String PACKED_TEXT_COLOUR = "packedTextColour";
	public static final String BONUS_COLOUR = "bonusColour";
	public static final String BONUS_BORDER_COLOUR = "bonusBorderColour";
	public static final String BONUS_TEXT_COLOUR = "bonusTextColour";
	public static final String SHOW_TARGET_LINE = "showTargetLine";
	public static final String TARGET_LINE_COLOUR = "targetLineColour";
	public static final String TARGET_LINE_BORDER_COLOUR = "targetLineBorderColour";
	public static final String MOVING_TARGET_LINE_COLOUR = "movingTargetLineColour";
	public static final String MOVING_TARGET_UNDER_COLOUR = "movingTargetUnderColour";
	public static final String MOVING_TARGET_UNDER_COLOUR_BORDER = "movingTargetUnderColourBorder";
	public static final String MOVING_TARGET_UNDER_POSITIVE_RATE_COLOUR = "movingTargetUnderPositiveRateColour";
	public static final String MOVING_TARGET_UNDER_POSITIVE_RATE_COLOUR_BORDER = "movingTargetUnderPositiveRateColourBorder";
	public static final String MOVING_TARGET_BONUS_COLOUR = "movingTargetBonusColour";
	public static final String MOVING_TARGET_BONUS_COLOUR_BORDER = "movingTargetBonusColourBorder";
	/**
	 * The constant name has no underscore between X and AXIS, while the value keeps the field's
	 * own camel case.
	 */
	public static final String STATION_XAXIS_LOCATION = "stationXAxisLocation";
	public static final String STATION_LABEL_SIZE = "stationLabelSize";

	/**
	 * The static attribute fields are null until the provider initialises the metamodel, so code
	 * that runs earlier must use the String constants instead. volatile makes the values the
	 * provider assigns visible to other threads.
	 */
	public static volatile EntityType<DashboardConfigDTO> class_;
	/**
	 * Typed handle for the UUID primary key, e.g. root.get(DashboardConfigDTO_.id) yields a
	 * Path<UUID>.
	 */
	public static volatile SingularAttribute<DashboardConfigDTO, UUID> id;
	/**
	 * Handle for the sort key that DashboardConfigDTO.compareTo uses. A query can sort by it in
	 * the database with criteriaBuilder.asc(root.get(order)) instead of sorting loaded instances
	 * in memory.
	 */
	public static volatile SingularAttribute<DashboardConfigDTO, Integer> order;
	public static volatile SingularAttribute<DashboardConfigDTO, String> dashboardReportName;
	public static volatile SingularAttribute<DashboardConfigDTO, String> dashboardName;
	public static volatile SingularAttribute<DashboardConfigDTO, String> type;
	public static volatile SingularAttribute<DashboardConfigDTO, Integer> startStation;
	public static volatile SingularAttribute<DashboardConfigDTO, Integer> endStation;
	public static volatile SingularAttribute<DashboardConfigDTO, Integer> interval;
	/**
	 * Boolean handles such as this one map to nullable Boolean fields. A criteria test for false
	 * does not match rows where the column is null.
	 */
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showLegend;
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showTitle;
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showGridLines;
	public static volatile SingularAttribute<DashboardConfigDTO, String> gridBackColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> gridLineColour;
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showWaste;
	public static volatile SingularAttribute<DashboardConfigDTO, String> wasteColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> wasteBorderColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> wasteTextColour;
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showAverageWasteLine;
	public static volatile SingularAttribute<DashboardConfigDTO, String> wasteAverageLineColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> packedColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> packedBorderColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> packedTextColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> bonusColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> bonusBorderColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> bonusTextColour;
	public static volatile SingularAttribute<DashboardConfigDTO, Boolean> showTargetLine;
	public static volatile SingularAttribute<DashboardConfigDTO, String> targetLineColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> targetLineBorderColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetLineColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetUnderColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetUnderColourBorder;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetUnderPositiveRateColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetUnderPositiveRateColourBorder;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetBonusColour;
	public static volatile SingularAttribute<DashboardConfigDTO, String> movingTargetBonusColourBorder;
	public static volatile SingularAttribute<DashboardConfigDTO, String> stationXAxisLocation;
	/**
	 * Matches the field whose getter substitutes 12 for null. A query reading this column directly
	 * still sees the stored null, because the substitution happens only in the Java getter.
	 */
	public static volatile SingularAttribute<DashboardConfigDTO, Integer> stationLabelSize;

}
