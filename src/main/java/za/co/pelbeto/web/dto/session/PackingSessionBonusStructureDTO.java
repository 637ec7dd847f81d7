package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Comparator;
import java.util.UUID;

import lombok.Generated;

import za.co.pelbeto.web.dto.DashboardConfigDTO;

@NgDataType
@Entity
@Table(name = "packing_session_bonus_structure", schema = "uwe")
public class PackingSessionBonusStructureDTO implements Comparator<PackingSessionBonusStructureDTO>, Comparable<PackingSessionBonusStructureDTO>, INgDataType<PackingSessionBonusStructureDTO>
{
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false, updatable = false)
	private UUID id;
	
	private String sessionName;
	
	@NotNull
	private Boolean importStaffStartingStations = false;
	
	@NotNull
	private Boolean showWaste = true;
	
	@NotNull
	private Boolean wasteAsEKW = true;
	
	@NotNull
	private Boolean showWasteAverageLine = true;
	
	@NotNull
	private Boolean showAverageEkw = true;
	
	@NotNull
	private Double whenAMemberReachesUnits = 0.0d;
	
	@NotNull
	private Boolean payPerInstructionUnit = false;
	
	
	@NotNull
	private Boolean payPerToken = false;
	
	@NotNull
	private Double tokenValue = 0.0;
	
	
	@NotNull
	private Double targetReachEKW = 4.5;
	
	@NotNull
	private Integer numberOfUnitsOfTargetReachEKW = 0;
	@NotNull
	private Integer payTheStaffMemberCentsPerEKWThereafter = 0;
	
	
	@NotNull
	private Boolean targetDoesNotAccumulatePerStaff = true;
	
	
	@NotNull
	private Boolean trackProgressByHour = false;
	
	@NotNull
	private Boolean stationTotalTargetMustBeReached = true;
	
	
	private Integer shiftDuration = 11;
	
	@NotNull
	private Boolean stationsCleared = false;
	
	@NotNull
	private Boolean staffEarnIndividually = false;
	
	
	@NotNull
	private Boolean barcodesIgnoreDuplicate = true;
	
	@NotNull
	private Boolean showPackInstructionBoxAlerts = false;
	
	@NotNull
	private Boolean showPackInstructionPalletAlerts = false;
	
	@NotNull
	private Integer whatIfNumberOfStaffMembers = 0;
	
	@NotNull
	private Integer whatIfEarnedxTimesMore = 0;
	
	@NotNull
	private Boolean logOutAllOnStart = false;
	
	
	@NotNull
	private Boolean clearSessionOnStart = true;
	
	@NotNull
	private Boolean startDashboardsOnStart = true;
	
	@NotNull
	private Boolean requireSetMyShed = true;
	
	@NotNull
	private Integer topXNumber = 5;
	
	@NotNull
	private Boolean includeZeroStations = false;
	
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "display_config_id")
	private DashboardConfigDTO displayConfig;
	
	@Generated
	public UUID getId()
	{
		return id;
	}
	
	@Generated
	public String getSessionName()
	{
		return sessionName;
	}
	
	@Generated
	public Boolean getImportStaffStartingStations()
	{
		return importStaffStartingStations;
	}
	
	@Generated
	public Boolean getShowWaste()
	{
		return showWaste;
	}
	
	@Generated
	public Boolean getWasteAsEKW()
	{
		return wasteAsEKW;
	}
	
	@Generated
	public Boolean getShowWasteAverageLine()
	{
		return showWasteAverageLine;
	}
	
	@Generated
	public Boolean getShowAverageEkw()
	{
		return showAverageEkw;
	}
	
	@Generated
	public Double getWhenAMemberReachesUnits()
	{
		return whenAMemberReachesUnits;
	}
	
	@Generated
	public Boolean getPayPerInstructionUnit()
	{
		return payPerInstructionUnit;
	}
	
	@Generated
	public Boolean getPayPerToken()
	{
		return payPerToken;
	}
	
	@Generated
	public Double getTokenValue()
	{
		return tokenValue;
	}
	
	@Generated
	public Double getTargetReachEKW()
	{
		return targetReachEKW;
	}
	
	@Generated
	public Integer getNumberOfUnitsOfTargetReachEKW()
	{
		return numberOfUnitsOfTargetReachEKW;
	}
	
	@Generated
	public Integer getPayTheStaffMemberCentsPerEKWThereafter()
	{
		return payTheStaffMemberCentsPerEKWThereafter;
	}
	
	@Generated
	public Boolean getTargetDoesNotAccumulatePerStaff()
	{
		return targetDoesNotAccumulatePerStaff;
	}
	
	@Generated
	public Boolean getTrackProgressByHour()
	{
		return trackProgressByHour;
	}
	
	@Generated
	public Boolean getStationTotalTargetMustBeReached()
	{
		return stationTotalTargetMustBeReached;
	}
	
	@Generated
	public Integer getShiftDuration()
	{
		return shiftDuration;
	}
	
	@Generated
	public Boolean getStationsCleared()
	{
		return stationsCleared;
	}
	
	@Generated
	public Boolean getStaffEarnIndividually()
	{
		return staffEarnIndividually;
	}
	
	@Generated
	public Boolean getBarcodesIgnoreDuplicate()
	{
		return barcodesIgnoreDuplicate;
	}
	
	@Generated
	public Boolean getShowPackInstructionBoxAlerts()
	{
		return showPackInstructionBoxAlerts;
	}
	
	@Generated
	public Boolean getShowPackInstructionPalletAlerts()
	{
		return showPackInstructionPalletAlerts;
	}
	
	@Generated
	public Integer getWhatIfNumberOfStaffMembers()
	{
		return whatIfNumberOfStaffMembers;
	}
	
	@Generated
	public Integer getWhatIfEarnedxTimesMore()
	{
		return whatIfEarnedxTimesMore;
	}
	
	@Generated
	public Boolean getLogOutAllOnStart()
	{
		return logOutAllOnStart;
	}
	
	@Generated
	public Boolean getClearSessionOnStart()
	{
		return clearSessionOnStart;
	}
	
	@Generated
	public Boolean getStartDashboardsOnStart()
	{
		return startDashboardsOnStart;
	}
	
	@Generated
	public Boolean getRequireSetMyShed()
	{
		return requireSetMyShed;
	}
	
	@Generated
	public Integer getTopXNumber()
	{
		return topXNumber;
	}
	
	@Generated
	public Boolean getIncludeZeroStations()
	{
		return includeZeroStations;
	}
	
	@Generated
	public DashboardConfigDTO getDisplayConfig()
	{
		return displayConfig;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setId(UUID id)
	{
		this.id = id;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setSessionName(String sessionName)
	{
		this.sessionName = sessionName;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setImportStaffStartingStations(Boolean importStaffStartingStations)
	{
		this.importStaffStartingStations = importStaffStartingStations;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShowWaste(Boolean showWaste)
	{
		this.showWaste = showWaste;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setWasteAsEKW(Boolean wasteAsEKW)
	{
		this.wasteAsEKW = wasteAsEKW;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShowWasteAverageLine(Boolean showWasteAverageLine)
	{
		this.showWasteAverageLine = showWasteAverageLine;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShowAverageEkw(Boolean showAverageEkw)
	{
		this.showAverageEkw = showAverageEkw;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setWhenAMemberReachesUnits(Double whenAMemberReachesUnits)
	{
		this.whenAMemberReachesUnits = whenAMemberReachesUnits;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setPayPerInstructionUnit(Boolean payPerInstructionUnit)
	{
		this.payPerInstructionUnit = payPerInstructionUnit;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setPayPerToken(Boolean payPerToken)
	{
		this.payPerToken = payPerToken;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setTokenValue(Double tokenValue)
	{
		this.tokenValue = tokenValue;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setTargetReachEKW(Double targetReachEKW)
	{
		this.targetReachEKW = targetReachEKW;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setNumberOfUnitsOfTargetReachEKW(Integer numberOfUnitsOfTargetReachEKW)
	{
		this.numberOfUnitsOfTargetReachEKW = numberOfUnitsOfTargetReachEKW;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setPayTheStaffMemberCentsPerEKWThereafter(Integer payTheStaffMemberCentsPerEKWThereafter)
	{
		this.payTheStaffMemberCentsPerEKWThereafter = payTheStaffMemberCentsPerEKWThereafter;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setTargetDoesNotAccumulatePerStaff(Boolean targetDoesNotAccumulatePerStaff)
	{
		this.targetDoesNotAccumulatePerStaff = targetDoesNotAccumulatePerStaff;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setTrackProgressByHour(Boolean trackProgressByHour)
	{
		this.trackProgressByHour = trackProgressByHour;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setStationTotalTargetMustBeReached(Boolean stationTotalTargetMustBeReached)
	{
		this.stationTotalTargetMustBeReached = stationTotalTargetMustBeReached;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShiftDuration(Integer shiftDuration)
	{
		this.shiftDuration = shiftDuration;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setStationsCleared(Boolean stationsCleared)
	{
		this.stationsCleared = stationsCleared;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setStaffEarnIndividually(Boolean staffEarnIndividually)
	{
		this.staffEarnIndividually = staffEarnIndividually;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setBarcodesIgnoreDuplicate(Boolean barcodesIgnoreDuplicate)
	{
		this.barcodesIgnoreDuplicate = barcodesIgnoreDuplicate;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShowPackInstructionBoxAlerts(Boolean showPackInstructionBoxAlerts)
	{
		this.showPackInstructionBoxAlerts = showPackInstructionBoxAlerts;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setShowPackInstructionPalletAlerts(Boolean showPackInstructionPalletAlerts)
	{
		this.showPackInstructionPalletAlerts = showPackInstructionPalletAlerts;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setWhatIfNumberOfStaffMembers(Integer whatIfNumberOfStaffMembers)
	{
		this.whatIfNumberOfStaffMembers = whatIfNumberOfStaffMembers;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setWhatIfEarnedxTimesMore(Integer whatIfEarnedxTimesMore)
	{
		this.whatIfEarnedxTimesMore = whatIfEarnedxTimesMore;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setLogOutAllOnStart(Boolean logOutAllOnStart)
	{
		this.logOutAllOnStart = logOutAllOnStart;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setClearSessionOnStart(Boolean clearSessionOnStart)
	{
		this.clearSessionOnStart = clearSessionOnStart;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setStartDashboardsOnStart(Boolean startDashboardsOnStart)
	{
		this.startDashboardsOnStart = startDashboardsOnStart;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setRequireSetMyShed(Boolean requireSetMyShed)
	{
		this.requireSetMyShed = requireSetMyShed;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setTopXNumber(Integer topXNumber)
	{
		this.topXNumber = topXNumber;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setIncludeZeroStations(Boolean includeZeroStations)
	{
		this.includeZeroStations = includeZeroStations;
		return this;
	}
	
	@Generated
	public PackingSessionBonusStructureDTO setDisplayConfig(DashboardConfigDTO displayConfig)
	{
		this.displayConfig = displayConfig;
		return this;
	}

	/**
	 * Orders by session name, a structure without one first.
	 */
	@Override
	public int compareTo(PackingSessionBonusStructureDTO o)
	{
		return Comparator.comparing(PackingSessionBonusStructureDTO::getSessionName, Comparator.nullsFirst(Comparator.naturalOrder())).compare(this, o);
	}

	@Override
	public int compare(PackingSessionBonusStructureDTO a, PackingSessionBonusStructureDTO b)
	{
		return a.compareTo(b);
	}
}
