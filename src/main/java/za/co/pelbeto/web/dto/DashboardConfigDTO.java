/*
 * Holds one saved chart configuration for a dashboard. JPA maps each instance to a row of the
 * dashboard_config table in the uwe schema, and NgDataType with INgDataType marks it as an Angular
 * data type for JWebMP. Every setter returns this, so a configuration can be built in one chained
 * expression, and field initialisers supply defaults for options a caller leaves unset. Instances
 * sort by their order value through compareTo, and compare just delegates to it, so any instance
 * can serve as a Comparator. getStationLabelSize is the only accessor with logic: it refills a
 * null label size with 12.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Comparator;
import java.util.UUID;

/**
 * Implementing both Comparable and Comparator lets a list be sorted with Collections.sort(list) or
 * list.sort(anyConfig). Both paths end in compareTo, so the ordering rule lives in one place.
 */
@NgDataType
@Entity
@Table(name = "dashboard_config", schema = "uwe")
public class DashboardConfigDTO
		implements Comparator<DashboardConfigDTO>, Comparable<DashboardConfigDTO>, INgDataType<DashboardConfigDTO>
{

	/**
	 * Under the AUTO strategy the persistence provider generates the UUID on persist. updatable =
	 * false keeps the column out of UPDATE statements, so the id is fixed once the row exists.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false, updatable = false)
	private UUID id;

	/**
	 * Sort key for compareTo. It has no default, so it must be set before instances are compared;
	 * otherwise the comparison throws a NullPointerException.
	 */
	private Integer order;

	private String dashboardReportName;

	private String dashboardName;

	/**
	 * Fields without a column annotation are still persisted under JPA defaults. The initialisers
	 * here and below apply only to newly constructed instances. Values loaded from a row replace
	 * them, and a null column sets the field to null.
	 */
	private String type = "Scale";

	/**
	 * The default station span is 2 to 254. Nothing here checks that startStation does not exceed
	 * endStation.
	 */
	private Integer startStation = 2;

	private Integer endStation = 254;

	/**
	 * Defaults to 120000. It is held as an Integer, so it can be null after a set or a load.
	 */
	private Integer interval = 120000;

	/**
	 * Visibility flags are Boolean objects rather than primitives, so they can hold null after a
	 * setter call or a load. Unboxing a null one throws a NullPointerException.
	 */
	private Boolean showLegend = true;

	private Boolean showTitle = true;

	private Boolean showGridLines = true;

	/**
	 * Colour options have no default and stay null until set. Their text format is not checked
	 * here.
	 */
	private String gridBackColour;

	private String gridLineColour;

	private Boolean showWaste = true;

	private String wasteColour;

	private String wasteBorderColour;

	private String wasteTextColour;

	private Boolean showAverageWasteLine = true;

	private String wasteAverageLineColour;

	private String packedColour;

	private String packedBorderColour;

	private String packedTextColour;

	private String bonusColour;

	private String bonusBorderColour;

	private String bonusTextColour;

	private Boolean showTargetLine = true;

	private String targetLineColour;

	private String targetLineBorderColour;

	private String movingTargetLineColour;

	private String movingTargetUnderColour;

	private String movingTargetUnderColourBorder;

	private String movingTargetUnderPositiveRateColour;

	private String movingTargetUnderPositiveRateColourBorder;

	private String movingTargetBonusColour;

	private String movingTargetBonusColourBorder;

	private String stationXAxisLocation;

	/**
	 * Default label size. getStationLabelSize falls back to the same 12 when the field is null, so
	 * change both values together.
	 */
	private Integer stationLabelSize = 12;

	/**
	 * JPA needs a no-argument constructor to instantiate entities when it reads rows. This one
	 * leaves every field at its initialiser.
	 */
	public DashboardConfigDTO()
	{
		//No config
	}

	public UUID getId()
	{
		return id;
	}

	/**
	 * Setters return this for chaining, e.g. new
	 * DashboardConfigDTO().setOrder(1).setDashboardName(name).
	 */
	public DashboardConfigDTO setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public Integer getOrder()
	{
		return order;
	}

	public DashboardConfigDTO setOrder(Integer order)
	{
		this.order = order;
		return this;
	}

	public String getDashboardReportName()
	{
		return dashboardReportName;
	}

	public DashboardConfigDTO setDashboardReportName(String dashboardReportName)
	{
		this.dashboardReportName = dashboardReportName;
		return this;
	}

	public String getDashboardName()
	{
		return dashboardName;
	}

	public DashboardConfigDTO setDashboardName(String dashboardName)
	{
		this.dashboardName = dashboardName;
		return this;
	}

	public String getType()
	{
		return type;
	}

	public DashboardConfigDTO setType(String type)
	{
		this.type = type;
		return this;
	}

	public Integer getStartStation()
	{
		return startStation;
	}

	public DashboardConfigDTO setStartStation(Integer startStation)
	{
		this.startStation = startStation;
		return this;
	}

	public Integer getEndStation()
	{
		return endStation;
	}

	public DashboardConfigDTO setEndStation(Integer endStation)
	{
		this.endStation = endStation;
		return this;
	}

	public Integer getInterval()
	{
		return interval;
	}

	public DashboardConfigDTO setInterval(Integer interval)
	{
		this.interval = interval;
		return this;
	}

	public Boolean getShowLegend()
	{
		return showLegend;
	}

	public DashboardConfigDTO setShowLegend(Boolean showLegend)
	{
		this.showLegend = showLegend;
		return this;
	}

	public Boolean getShowTitle()
	{
		return showTitle;
	}

	public DashboardConfigDTO setShowTitle(Boolean showTitle)
	{
		this.showTitle = showTitle;
		return this;
	}

	public Boolean getShowGridLines()
	{
		return showGridLines;
	}

	public DashboardConfigDTO setShowGridLines(Boolean showGridLines)
	{
		this.showGridLines = showGridLines;
		return this;
	}

	public String getGridBackColour()
	{
		return gridBackColour;
	}

	public DashboardConfigDTO setGridBackColour(String gridBackColour)
	{
		this.gridBackColour = gridBackColour;
		return this;
	}

	public String getGridLineColour()
	{
		return gridLineColour;
	}

	public DashboardConfigDTO setGridLineColour(String gridLineColour)
	{
		this.gridLineColour = gridLineColour;
		return this;
	}

	public Boolean getShowWaste()
	{
		return showWaste;
	}

	public DashboardConfigDTO setShowWaste(Boolean showWaste)
	{
		this.showWaste = showWaste;
		return this;
	}

	public String getWasteColour()
	{
		return wasteColour;
	}

	public DashboardConfigDTO setWasteColour(String wasteColour)
	{
		this.wasteColour = wasteColour;
		return this;
	}

	public String getWasteBorderColour()
	{
		return wasteBorderColour;
	}

	public DashboardConfigDTO setWasteBorderColour(String wasteBorderColour)
	{
		this.wasteBorderColour = wasteBorderColour;
		return this;
	}

	public String getWasteTextColour()
	{
		return wasteTextColour;
	}

	public DashboardConfigDTO setWasteTextColour(String wasteTextColour)
	{
		this.wasteTextColour = wasteTextColour;
		return this;
	}

	public Boolean getShowAverageWasteLine()
	{
		return showAverageWasteLine;
	}

	public DashboardConfigDTO setShowAverageWasteLine(Boolean showAverageWasteLine)
	{
		this.showAverageWasteLine = showAverageWasteLine;
		return this;
	}

	public String getWasteAverageLineColour()
	{
		return wasteAverageLineColour;
	}

	public DashboardConfigDTO setWasteAverageLineColour(String wasteAverageLineColour)
	{
		this.wasteAverageLineColour = wasteAverageLineColour;
		return this;
	}

	public String getPackedColour()
	{
		return packedColour;
	}

	public DashboardConfigDTO setPackedColour(String packedColour)
	{
		this.packedColour = packedColour;
		return this;
	}

	public String getPackedBorderColour()
	{
		return packedBorderColour;
	}

	public DashboardConfigDTO setPackedBorderColour(String packedBorderColour)
	{
		this.packedBorderColour = packedBorderColour;
		return this;
	}

	public String getPackedTextColour()
	{
		return packedTextColour;
	}

	public DashboardConfigDTO setPackedTextColour(String packedTextColour)
	{
		this.packedTextColour = packedTextColour;
		return this;
	}

	public String getBonusColour()
	{
		return bonusColour;
	}

	public DashboardConfigDTO setBonusColour(String bonusColour)
	{
		this.bonusColour = bonusColour;
		return this;
	}

	public String getBonusBorderColour()
	{
		return bonusBorderColour;
	}

	public DashboardConfigDTO setBonusBorderColour(String bonusBorderColour)
	{
		this.bonusBorderColour = bonusBorderColour;
		return this;
	}

	public String getBonusTextColour()
	{
		return bonusTextColour;
	}

	public DashboardConfigDTO setBonusTextColour(String bonusTextColour)
	{
		this.bonusTextColour = bonusTextColour;
		return this;
	}

	public Boolean getShowTargetLine()
	{
		return showTargetLine;
	}

	public DashboardConfigDTO setShowTargetLine(Boolean showTargetLine)
	{
		this.showTargetLine = showTargetLine;
		return this;
	}

	public String getTargetLineColour()
	{
		return targetLineColour;
	}

	public DashboardConfigDTO setTargetLineColour(String targetLineColour)
	{
		this.targetLineColour = targetLineColour;
		return this;
	}

	public String getTargetLineBorderColour()
	{
		return targetLineBorderColour;
	}

	public DashboardConfigDTO setTargetLineBorderColour(String targetLineBorderColour)
	{
		this.targetLineBorderColour = targetLineBorderColour;
		return this;
	}

	public String getMovingTargetLineColour()
	{
		return movingTargetLineColour;
	}

	public DashboardConfigDTO setMovingTargetLineColour(String movingTargetLineColour)
	{
		this.movingTargetLineColour = movingTargetLineColour;
		return this;
	}

	public String getMovingTargetUnderColour()
	{
		return movingTargetUnderColour;
	}

	public DashboardConfigDTO setMovingTargetUnderColour(String movingTargetUnderColour)
	{
		this.movingTargetUnderColour = movingTargetUnderColour;
		return this;
	}

	public String getMovingTargetUnderColourBorder()
	{
		return movingTargetUnderColourBorder;
	}

	public DashboardConfigDTO setMovingTargetUnderColourBorder(String movingTargetUnderColourBorder)
	{
		this.movingTargetUnderColourBorder = movingTargetUnderColourBorder;
		return this;
	}

	public String getMovingTargetUnderPositiveRateColour()
	{
		return movingTargetUnderPositiveRateColour;
	}

	public DashboardConfigDTO setMovingTargetUnderPositiveRateColour(String movingTargetUnderPositiveRateColour)
	{
		this.movingTargetUnderPositiveRateColour = movingTargetUnderPositiveRateColour;
		return this;
	}

	public String getMovingTargetUnderPositiveRateColourBorder()
	{
		return movingTargetUnderPositiveRateColourBorder;
	}

	public DashboardConfigDTO setMovingTargetUnderPositiveRateColourBorder(String movingTargetUnderPositiveRateColourBorder)
	{
		this.movingTargetUnderPositiveRateColourBorder = movingTargetUnderPositiveRateColourBorder;
		return this;
	}

	public String getMovingTargetBonusColour()
	{
		return movingTargetBonusColour;
	}

	public DashboardConfigDTO setMovingTargetBonusColour(String movingTargetBonusColour)
	{
		this.movingTargetBonusColour = movingTargetBonusColour;
		return this;
	}

	public String getMovingTargetBonusColourBorder()
	{
		return movingTargetBonusColourBorder;
	}

	public DashboardConfigDTO setMovingTargetBonusColourBorder(String movingTargetBonusColourBorder)
	{
		this.movingTargetBonusColourBorder = movingTargetBonusColourBorder;
		return this;
	}

	public String getStationXAxisLocation()
	{
		return stationXAxisLocation;
	}

	public DashboardConfigDTO setStationXAxisLocation(String stationXAxisLocation)
	{
		this.stationXAxisLocation = stationXAxisLocation;
		return this;
	}

	/**
	 * Replaces a null label size with 12 and stores it in the field, so reading has a side effect.
	 * After a row with a null value is loaded into a managed instance, the first read changes the
	 * field to 12, and a later flush can write that value back to the row.
	 */
	public Integer getStationLabelSize()
	{
		if (stationLabelSize == null)
		{
			stationLabelSize = 12;
		}
		return stationLabelSize;
	}

	public DashboardConfigDTO setStationLabelSize(Integer stationLabelSize)
	{
		this.stationLabelSize = stationLabelSize;
		return this;
	}

	/**
	 * Sorts by the order field in ascending order, e.g. configs with orders 3, 1, 2 sort as 1, 2,
	 * 3. A null order on this instance or on o throws a NullPointerException. Equal orders compare
	 * as 0 with no tie-break.
	 */
	@Override
	public int compareTo(DashboardConfigDTO o)
	{
		return getOrder().compareTo(o.getOrder());
	}

	/**
	 * Ignores this instance's own fields entirely, so any DashboardConfigDTO works as the
	 * comparator and the result always equals a.compareTo(b).
	 */
	@Override
	public int compare(DashboardConfigDTO a, DashboardConfigDTO b)
	{
		return a.compareTo(b);
	}

}
