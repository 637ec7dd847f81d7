/*
 * Names the persisted attributes of PackingSessionBonusStructureDTO for JPA Criteria queries. Each
 * attribute appears twice: as a String constant holding the Java field name, and as a typed
 * SingularAttribute that the JPA provider assigns when the persistence unit starts. The typed
 * fields stay null until then, so code that reads them must run after the entity manager factory
 * is built. Both forms must track the entity's fields exactly, because a field renamed there but
 * not here breaks queries only at run time.
 */
package za.co.pelbeto.web.dto.session;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

import za.co.pelbeto.web.dto.DashboardConfigDTO;

/**
 * The annotation ties this holder to the entity class so the provider knows which static fields to
 * fill. The class is abstract because it only carries statics and is never instantiated.
 */
@StaticMetamodel(PackingSessionBonusStructureDTO.class)
public abstract class PackingSessionBonusStructureDTO_
{
	/**
	 * Each constant equals the entity's field name, not a column name, so root.get(ID) resolves
	 * the same path as root.get(id).
	 */
	public static final String ID = "id";
	public static final String SESSION_NAME = "sessionName";
	public static final String IMPORT_STAFF_STARTING_STATIONS = "importStaffStartingStations";
	public static final String SHOW_WASTE = "showWaste";
	public static final String WASTE_AS_EKW = "wasteAsEKW";
	public static final String SHOW_WASTE_AVERAGE_LINE = "showWasteAverageLine";
	public static final String SHOW_AVERAGE_EKW = "showAverageEkw";
	/**
	 * The constant's upper-case name does not split the field name at every capital, but queries
	 * use only the string value, which must stay exactly "whenAMemberReachesUnits".
	 */
	public static final String WHEN_AMEMBER_REACHES_UNITS = "whenAMemberReachesUnits";
	public static final String PAY_PER_INSTRUCTION_UNIT = "payPerInstructionUnit";
	public static final String PAY_PER_TOKEN = "payPerToken";
	public static final String TOKEN_VALUE = "tokenValue";
	public static final String TARGET_REACH_EKW = "targetReachEKW";
	public static final String NUMBER_OF_UNITS_OF_TARGET_REACH_EKW = "numberOfUnitsOfTargetReachEKW";
	public static final String PAY_THE_STAFF_MEMBER_CENTS_PER_EKWTHEREAFTER = "payTheStaffMemberCentsPerEKWThereafter";
	public static final String TARGET_DOES_NOT_ACCUMULATE_PER_STAFF = "targetDoesNotAccumulatePerStaff";
	public static final String TRACK_PROGRESS_BY_HOUR = "trackProgressByHour";
	public static final String STATION_TOTAL_TARGET_MUST_BE_REACHED = "stationTotalTargetMustBeReached";
	public static final String SHIFT_DURATION = "shiftDuration";
	public static final String STATIONS_CLEARED = "stationsCleared";
	public static final String STAFF_EARN_INDIVIDUALLY = "staffEarnIndividually";
	public static final String BARCODES_IGNORE_DUPLICATE = "barcodesIgnoreDuplicate";
	public static final String SHOW_PACK_INSTRUCTION_BOX_ALERTS = "showPackInstructionBoxAlerts";
	public static final String SHOW_PACK_INSTRUCTION_PALLET_ALERTS = "showPackInstructionPalletAlerts";
	public static final String WHAT_IF_NUMBER_OF_STAFF_MEMBERS = "whatIfNumberOfStaffMembers";
	public static final String WHAT_IF_EARNEDX_TIMES_MORE = "whatIfEarnedxTimesMore";
	public static final String LOG_OUT_ALL_ON_START = "logOutAllOnStart";
	public static final String CLEAR_SESSION_ON_START = "clearSessionOnStart";
	public static final String START_DASHBOARDS_ON_START = "startDashboardsOnStart";
	public static final String REQUIRE_SET_MY_SHED = "requireSetMyShed";
	public static final String TOP_XNUMBER = "topXNumber";
	public static final String INCLUDE_ZERO_STATIONS = "includeZeroStations";
	/**
	 * Refers to the lazily fetched one-to-one link to a DashboardConfigDTO, joined through
	 * display_config_id, so reaching the config's own fields needs a join from this path.
	 */
	public static final String DISPLAY_CONFIG = "displayConfig";
	/**
	 * Describes the whole entity type and, like the attributes below, is written by the provider.
	 * That is why every static here is volatile: threads that read after startup see the assigned
	 * value.
	 */
	public static volatile EntityType<PackingSessionBonusStructureDTO> class_;
	/**
	 * Typed with UUID, so a predicate such as cb.equal(root.get(id), someUuid) compares against
	 * the entity's generated key.
	 */
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, UUID> id;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, String> sessionName;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> importStaffStartingStations;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> showWaste;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> wasteAsEKW;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> showWasteAverageLine;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> showAverageEkw;
	/**
	 * Mirrors the entity's Double field, so a numeric comparison such as
	 * cb.ge(root.get(whenAMemberReachesUnits), 10.0) works on a Double expression.
	 */
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Double> whenAMemberReachesUnits;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> payPerInstructionUnit;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> payPerToken;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Double> tokenValue;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Double> targetReachEKW;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> numberOfUnitsOfTargetReachEKW;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> payTheStaffMemberCentsPerEKWThereafter;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> targetDoesNotAccumulatePerStaff;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> trackProgressByHour;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> stationTotalTargetMustBeReached;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> shiftDuration;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> stationsCleared;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> staffEarnIndividually;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> barcodesIgnoreDuplicate;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> showPackInstructionBoxAlerts;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> showPackInstructionPalletAlerts;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> whatIfNumberOfStaffMembers;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> whatIfEarnedxTimesMore;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> logOutAllOnStart;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> clearSessionOnStart;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> startDashboardsOnStart;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> requireSetMyShed;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Integer> topXNumber;
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, Boolean> includeZeroStations;
	/**
	 * Typed with the related DashboardConfigDTO, so cb.isNull(root.get(displayConfig)) finds
	 * structures that have no display config.
	 */
	public static volatile SingularAttribute<PackingSessionBonusStructureDTO, DashboardConfigDTO> displayConfig;
}
