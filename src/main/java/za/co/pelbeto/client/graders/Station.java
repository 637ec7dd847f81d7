/*
 * Keeps the running production results of one packing station on a grader line, and turns them
 * into station totals, waste percentages, targets and bonus figures. Per-pack-instruction barcode,
 * scale and intake totals live in maps keyed by pack instruction id, and are created on first
 * request by the get-or-create lookups. Station-wide figures are sums over those maps, while
 * targets and the bonus mode come from the single waste entry's bonus structure or from objects
 * obtained through IGuiceContext. Staff assignments are kept per packing session as fixed slot
 * arrays, and per-grader-index running totals and counts sit in arrays that grow on demand. Most
 * getters create missing state as a side effect, so even reads change the object.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.ResultsTotals;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.PackInstructionResults;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.StationResults;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.IQueueName;
import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.QueueName;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Station<J extends Station<J>> extends FarmClient<J> implements
										   Comparable<J>, IUWESystem
{

	private static final long serialVersionUID = 1L;

	@lombok.Getter
	@lombok.Setter
	@lombok.experimental.Accessors(chain = true, prefix = "")
	private PackInstructionGroup packInstructionGroup;
	/**
	 * Starts with six null slots. Reads turn nulls into zero, and updateRunningTotal or
	 * getRunningTotal grow the array when a higher index is used.
	 */
	private Double[] graderIndexRunningTotals = new Double[6];
	/**
	 * Starts with six null slots like the totals array, but only getRunningCount grows it.
	 */
	private Integer[] graderIndexRunningCounts = new Integer[6];

	private UUID id;

	private Integer stationNumber;
	private LocalDateTime createdDate;

	private String stationUserState = "";
	private Integer runningLockoutCount;

	@JsonIgnore
	private List<PackingMeasurementUnit> measurements = new ArrayList<>();
	@JsonProperty
	private UUID stateId;
	private boolean cleared;
	private int staffCountAtStation;
	private String lineName;
	/**
	 * Keyed by packing session id. Each array holds one staff id per slot, and -1 marks an empty
	 * slot, which is the value getStaffLoggedIn fills new arrays with.
	 */
	private Map<UUID, Integer[]> sessionStaffLoggedIn;
	@Deprecated
	private StationResults<?> stationResults;
	@Deprecated
	private Map<UUID, PackInstructionResults> packInstructionResults;
	private Map<UUID, BarcodeTotalsType> barcodeResults;
	private Map<UUID, ScaleTotalsType> scaleResults;
	/**
	 * Holds one entry under ResultsTotals.WASTE_KEY, created by getWasteResults. The target and
	 * bonus structure on that entry drive the target and bonus-EKW methods.
	 */
	private Map<UUID, WasteTotalsType> wasteResults;
	/**
	 * Intake totals are kept apart from barcodeResults, so none of the barcode sums below include
	 * them.
	 */
	private Map<UUID, BarcodeTotalsType> intakeBarcodeResults;
	private Map<UUID, ScaleTotalsType> intakeScaleResults;
	@lombok.Getter
	@lombok.Setter
	@NotNull
	@lombok.experimental.Accessors(chain = true, prefix = "")
	private boolean selected;
	@lombok.Getter
	@lombok.Setter
	@NotNull
	@lombok.experimental.Accessors(chain = true, prefix = "")
	private boolean intake;
	private BlockGroup blockGroup;


	/**
	 * Converts the zero-based stationNumber to the one-based grader number the shed is queried
	 * with, the same +1 that getGraderNumber applies.
	 */
	public Grader getGrader(PackingShed<?> packingShed)
	{
		return packingShed.getGrader(this.stationNumber + 1);
	}

	public List<PackingMeasurementUnit> getMeasurements()
	{
		return measurements;
	}

	public BlockGroup getBlockGroup()
	{
		return blockGroup;
	}

	public Station<J> setBlockGroup(BlockGroup blockGroup)
	{
		this.blockGroup = blockGroup;
		return this;
	}

	@JsonSetter
	public void setMeasurements(List<PackingMeasurementUnit> units)
	{
		this.measurements = units;
	}

	/**
	 * Get-or-create. A new entry is stamped with the session's bonus structure and the
	 * instruction, then stored, so later calls return the same object for callers to update in
	 * place. An entry that already exists is returned without its bonus structure being refreshed.
	 */
	public BarcodeTotalsType getBarcodeResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		BarcodeTotalsType barcodeTotalsType = this.getBarcodeResults().get(packInstruction.getId());
		if (barcodeTotalsType == null)
		{
			barcodeTotalsType = new BarcodeTotalsType();
			barcodeTotalsType.setBonusStructure(packingSession.getBonusStructure());
			barcodeTotalsType.setPackInstruction(packInstruction);
			this.getBarcodeResults().put(packInstruction.getId(), barcodeTotalsType);
		}
		return barcodeTotalsType;
	}

	/**
	 * Same get-or-create rule as getBarcodeResult, applied to the scale results map.
	 */
	public ScaleTotalsType getScaleResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		ScaleTotalsType scaleTotalsType = this.getScaleResults().get(packInstruction.getId());
		if (scaleTotalsType == null)
		{
			scaleTotalsType = new ScaleTotalsType();
			scaleTotalsType.setBonusStructure(packingSession.getBonusStructure());
			scaleTotalsType.setPackInstruction(packInstruction);
			this.getScaleResults().put(packInstruction.getId(), scaleTotalsType);
		}
		return scaleTotalsType;
	}

	/**
	 * Created lazily, so callers may rely on a non-null map, and anything they put into it is kept
	 * on the station.
	 */
	public Map<UUID, BarcodeTotalsType> getIntakeBarcodeResults()
	{
		if (intakeBarcodeResults == null)
		{
			intakeBarcodeResults = new HashMap<>();
		}
		return intakeBarcodeResults;
	}

	public J setIntakeBarcodeResults(Map<UUID, BarcodeTotalsType> intakeBarcodeResults)
	{
		this.intakeBarcodeResults = intakeBarcodeResults;
		return (J) this;
	}

	public Map<UUID, ScaleTotalsType> getIntakeScaleResults()
	{
		if (intakeScaleResults == null)
		{
			intakeScaleResults = new HashMap<>();
		}
		return intakeScaleResults;
	}

	public J setIntakeScaleResults(Map<UUID, ScaleTotalsType> intakeScaleResults)
	{
		this.intakeScaleResults = intakeScaleResults;
		return (J) this;
	}

	/**
	 * Same get-or-create pattern as getBarcodeResult, but it reads and writes the separate intake
	 * map.
	 */
	public BarcodeTotalsType getIntakeBarcodeResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		BarcodeTotalsType totals = this.getIntakeBarcodeResults().get(packInstruction.getId());
		if (totals == null)
		{
			totals = new BarcodeTotalsType();
			totals.setBonusStructure(packingSession.getBonusStructure());
			totals.setPackInstruction(packInstruction);
			this.getIntakeBarcodeResults().put(packInstruction.getId(), totals);
		}
		return totals;
	}

	public ScaleTotalsType getIntakeScaleResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		ScaleTotalsType totals = this.getIntakeScaleResults().get(packInstruction.getId());
		if (totals == null)
		{
			totals = new ScaleTotalsType();
			totals.setBonusStructure(packingSession.getBonusStructure());
			totals.setPackInstruction(packInstruction);
			this.getIntakeScaleResults().put(packInstruction.getId(), totals);
		}
		return totals;
	}

	/**
	 * The queue name is fixed, so the farm argument does not change the result.
	 */
	public IQueueName<?> getMeasurementsQueueName(Farm<?> farm)
	{
		return new QueueName("StationUpdates");
	}

	/**
	 * Grows the array to indexPosition + 1 when its length is at most indexPosition + 1. With
	 * length 6, index 5 copies to the same length, and index 7 copies to length 8, leaving the new
	 * slots null. A null total is stored as 0.
	 */
	public Station updateRunningTotal(int indexPosition, Double newTotal)
	{
		if (graderIndexRunningTotals.length <= indexPosition + 1)
		{
			graderIndexRunningTotals = Arrays.copyOf(graderIndexRunningTotals, indexPosition + 1);
		}
		graderIndexRunningTotals[indexPosition] = newTotal == null ? 0 : newTotal;
		return this;
	}

	/**
	 * Unlike getRunningLockoutCount, this turns a null count into 0 and stores it.
	 */
	public Integer getRunningLockout()
	{
		if (runningLockoutCount == null)
		{
			runningLockoutCount = 0;
		}
		return runningLockoutCount;
	}

	/**
	 * Grows the array in the same way as updateRunningTotal. A null slot is written as 0.0 before
	 * it is returned, so reading a total also fills it in.
	 */
	public Double getRunningTotal(int indexPosition)
	{
		if (graderIndexRunningTotals.length <= indexPosition + 1)
		{
			graderIndexRunningTotals = Arrays.copyOf(graderIndexRunningTotals, indexPosition + 1);
		}
		Double value = graderIndexRunningTotals[indexPosition];
		if (value == null)
		{
			updateRunningTotal(indexPosition, 0.0);
		}
		return graderIndexRunningTotals[indexPosition];
	}

	/**
	 * Grows the counts array first, because updateRunningCount writes without any bounds growth.
	 */
	public Integer getRunningCount(int indexPosition)
	{
		if (graderIndexRunningCounts.length <= indexPosition + 1)
		{
			graderIndexRunningCounts = Arrays.copyOf(graderIndexRunningCounts, indexPosition + 1);
		}
		Integer value = graderIndexRunningCounts[indexPosition];
		if (value == null)
		{
			updateRunningCount(indexPosition, 0);
		}
		return graderIndexRunningCounts[indexPosition];
	}

	/**
	 * Writes straight into the array, so indexPosition must already be below its length.
	 * getRunningCount grows it before calling this.
	 */
	public Station updateRunningCount(int indexPosition, Integer newCount)
	{
		graderIndexRunningCounts[indexPosition] = newCount == null ? 0 : newCount;
		return this;
	}

	/**
	 * Copies the grader's station number as it stands, with no one-based adjustment.
	 */
	public Station setGrader(Grader grader)
	{
		this.stationNumber = grader.getStationNumber();
		return this;
	}

	/**
	 * For example, a stationNumber of 0 gives grader 1. An unset number gives the -5 sentinel that
	 * getStationNumber also uses.
	 */
	public Integer getGraderNumber()
	{
		if (stationNumber != null)
		{
			return stationNumber + 1;
		}
		return -5;
	}

	@JsonProperty
	public String getStationName()
	{
		if (getStationNumber() != null)
		{
			return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
		}
		return "";
	}

	@Override
	public String toString()
	{
		// Formats the raw field without the -5 default that getStationNumber applies.
		return "Station " + MessageFormats.stationNumberFormat.format(stationNumber);
	}

	public int getStaffCountAtStation()
	{
		return staffCountAtStation;
	}

	public Station setStaffCountAtStation(int staffCountAtStation)
	{
		this.staffCountAtStation = staffCountAtStation;
		return this;
	}

	/**
	 * Returns null, not a Uni, when no id has been assigned. It reads the field directly, so
	 * unlike getId it never generates an id. Otherwise it looks up the arrangement with that id
	 * through the Guice-provided IArrangementsService within the given reactive session.
	 */
	public Uni<IArrangement<?, ?>> getDb(Mutiny.Session session)
	{
		if (id == null)
		{
			return null;
		}

		return IGuiceContext.get(IArrangementsService.class)
				.find(session, id);
	}

	/**
	 * A null number is replaced by the -5 sentinel and stored, so later reads of the field see -5
	 * rather than null.
	 */
	public Integer getStationNumber()
	{
		if (stationNumber == null)
		{
			stationNumber = -5;
		}
		return stationNumber;
	}

	public Station setStationNumber(Integer stationNumber)
	{
		this.stationNumber = stationNumber;
		return this;
	}

	public String getStationNumberFormatted()
	{
		return MessageFormats.stationNumberFormat.format(stationNumber);
	}

	public String getName()
	{
		return "Station " + getStationNumberFormatted();
	}

	public String getShortName()
	{
		return "ST " + getStationNumberFormatted();
	}

	/**
	 * Chooses cents per EKW from the Guice-provided bonus structure. If the session does not pay
	 * per instruction unit, it uses the "thereafter" rate truncated by intValue. If it pays per
	 * token, it uses the token value. Otherwise it uses the instruction's own cents per staff
	 * member.
	 */
	public double getScaleBonusCentsPerEKW(PackInstruction packInstruction)
	{
		double bonusCentsAmount = 0;
		PackingSessionBonusStructureDTO bonusStructure = IGuiceContext.get(PackingSessionBonusStructureDTO.class);
		if (!bonusStructure.getPayPerInstructionUnit())
		{
			//pay per EKW set standard
			bonusCentsAmount = bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter().intValue();
		}
		else
		{
			if (bonusStructure.getPayPerToken())
			{
				//pay per token set
				bonusCentsAmount = bonusStructure.getTokenValue();
			}
			else
			{
				//pay by instruction specification
				bonusCentsAmount = packInstruction.getCentsBonusPerStaffMember();
			}
		}
		return bonusCentsAmount;
	}

	/**
	 * Same three-way choice as getScaleBonusCentsPerEKW, so any change to one should be made to
	 * both.
	 */
	public double getBarcodeBonusCentsPerEKW(PackInstruction packInstruction)
	{
		double bonusCentsAmount = 0;
		PackingSessionBonusStructureDTO bonusStructure = IGuiceContext.get(PackingSessionBonusStructureDTO.class);
		if (!bonusStructure.getPayPerInstructionUnit())
		{
			//pay per EKW set standard
			bonusCentsAmount = bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter().intValue();
		}
		else
		{
			if (bonusStructure.getPayPerToken())
			{
				//pay per token set
				bonusCentsAmount = bonusStructure.getTokenValue();
			}
			else
			{
				//pay by instruction specification
				bonusCentsAmount = packInstruction.getCentsBonusPerStaffMember();
			}
		}
		return bonusCentsAmount;
	}


	/**
	 * The bonus structure here comes from the PackingSession held in IGuiceContext, not from the
	 * packingSession argument. In token mode the bonus EKW is converted to tokens before the rate
	 * is applied: 30 bonus EKW at a token rating of 1.5 gives 20 tokens, and a token value of 50
	 * gives 1000 cents.
	 */
	public double getBarcodeBonusCents(PackInstruction packInstruction, PackingStaff staff, PackingSession<?>
			packingSession)
	{
		double bonusEKW = getBarcodeBonusEKW();

		PackingSession<?> session = IGuiceContext.get(PackingSession.class);

		PackingSessionBonusStructureDTO bonusStructure = session.getBonusStructure();
		double applicableEKW = -1;
		double payout = -1;
		if (!bonusStructure.getPayPerInstructionUnit())
		{
			//pay per EKW set standard
			applicableEKW = bonusEKW;
		}
		else
		{
			if (bonusStructure.getPayPerToken())
			{
				//pay per token set
				double tokenWeight = packInstruction.getTokenRating();
				// A token rating of zero makes this double division yield infinity rather than
				// throw.
				applicableEKW = bonusEKW / 1.0 / tokenWeight;
			}
			else
			{
				//pay by instruction specification
				applicableEKW = bonusEKW;
			}
		}
		payout = (applicableEKW) * getBarcodeBonusCentsPerEKW(packInstruction);
		return payout;
	}

	/**
	 * When paying per instruction unit, all weighed EKW counts as bonus. Otherwise only the excess
	 * over the target counts, floored at zero: weighed 120 against a target of 100 gives 20, and
	 * 80 gives 0. The packingSession argument is not read, which is why getWeighedBonusEkw can
	 * pass null.
	 */
	public double getScaleBonusEKW(PackingSession<?> packingSession)
	{
		double output = 0.0;
		if (getWasteResult()
				.getBonusStructure()
				.getPayPerInstructionUnit())
		{
			return getWeighedEkwCount();
		}

		double weighedEkwCount = getWeighedEkwCount();
		double targetEkw       = getTargetEkw();
		double bonusEkw        = Math.max(0, weighedEkwCount - targetEkw);
		if (getWasteResult()
				.getBonusStructure()
				.getTargetDoesNotAccumulatePerStaff())
		{
			return bonusEkw;
		}
		return bonusEkw;
	}

	/**
	 * Same rule as getScaleBonusEKW, applied to scanned EKW from the barcode results.
	 */
	public double getBarcodeBonusEKW()
	{
		double output = 0.0;
		if (getWasteResult()
				.getBonusStructure()
				.getPayPerInstructionUnit())
		{
			return getScannedEkwCount();
		}
		double scannedEkwCount = getScannedEkwCount();
		double targetEkw       = getTargetEkw();
		double bonusEkw        = Math.max(0, scannedEkwCount - targetEkw);
		if (getWasteResult()
				.getBonusStructure()
				.getTargetDoesNotAccumulatePerStaff())
		{
			return bonusEkw;
		}
		return bonusEkw;
	}

	/**
	 * The station target is the waste entry's target. The per-staff variant returns the same value
	 * without dividing by staff.
	 */
	public double getStationTargetKg(PackingSession<?> packingSession)
	{
		return getWasteResult().getTarget();
	}

	public double getStationTargetPerStaffKg(PackingSession<?> packingSession)
	{
		return getStationTargetKg(packingSession);
	}

	/**
	 * Returns the fraction of the shift that has elapsed, clamped to the range 0 to 1. A finalized
	 * session is measured to its end date and any other session to the present. For example, 2
	 * hours into an 8-hour shift gives 0.25, and 10 hours in gives 1.0.
	 */
	public double getStationMovingTargetRatio(PackingSession<?> packingSession)
	{
		if (packingSession.getStartDate() == null)
		{
			return 0.0;
		}

		OffsetDateTime endTime = packingSession.getStatus()
				.equals(PackingSessionStatus.PackingSessionFinalized)
		? packingSession.getEndDate() : OffsetDateTime.now();
		long   elapsedMs       = ChronoUnit.MILLIS.between(packingSession.getStartDate(), endTime);

		// intValue truncates the shift duration, and a non-positive duration is treated as one
		// hour so that the division below stays finite.
		double shiftHours = packingSession.getBonusStructure()
				.getShiftDuration().intValue();
		if (shiftHours <= 0)
		{
			shiftHours = 1.0;
		}
		double totalMs = shiftHours * 60 * 60 * 1000;
		double ratio   = elapsedMs / totalMs;
		if (ratio < 0)
		{
			ratio = 0.0;
		}
		else if (ratio > 1)
		{
			ratio = 1.0;
		}
		return ratio;
	}

	public double getStationTargetWeightEkw(PackingSession<?> packingSession)
	{
		return getStationTargetKg(packingSession);
	}

	/**
	 * Divides the target by the session's targetReachEKW. A target of 100 with a reach of 2 gives
	 * 50. A reach of zero yields infinity or NaN, since this is double arithmetic.
	 */
	public double getStationTargetWeightPerStaffEkw(PackingSession<?> packingSession)
	{
		return getStationTargetPerStaffKg(packingSession) / packingSession.getBonusStructure()
				.getTargetReachEKW();
	}

	/**
	 * Passes the one-based grader number, so a station with an unset number asks about -5.
	 */
	public boolean requiresPackInstructionGroup(PackInstructionGroup group)
	{
		return group.hasChecksum(getGraderNumber());
	}

	/**
	 * Orders by the raw stationNumber field, without the -5 default. If either number is null or
	 * the other station is null, it returns -1.
	 */
	@Override
	public int compareTo(J o)
	{
		if (stationNumber == null || o == null || ((Station<?>) o).stationNumber == null)
		{
			return -1;
		}
		return stationNumber.compareTo(((Station<?>) o).stationNumber);
	}

	/**
	 * Fills null slots with 0.0 in place and returns the station's own array, so changes a caller
	 * makes to it change the station.
	 */
	public Double[] getGraderIndexRunningTotals()
	{
		if (graderIndexRunningTotals != null)
		{
			int graderIndexRunningTotalsLength = graderIndexRunningTotals.length;
			for (int i = 0;
			     i < graderIndexRunningTotalsLength;
			     i++)
			{
				Double graderIndexRunningTotal = graderIndexRunningTotals[i];
				if (graderIndexRunningTotal == null)
				{
					graderIndexRunningTotals[i] = 0.0;
				}
			}
		}
		return graderIndexRunningTotals;
	}

	public Station setGraderIndexRunningTotals(Double[] graderIndexRunningTotals)
	{
		this.graderIndexRunningTotals = graderIndexRunningTotals;
		return this;
	}

	/**
	 * Same in-place null filling as getGraderIndexRunningTotals, applied to the counts.
	 */
	public Integer[] getGraderIndexRunningCounts()
	{
		if (graderIndexRunningCounts != null)
		{
			int graderIndexRunningCountsLength = graderIndexRunningCounts.length;
			for (int i = 0;
			     i < graderIndexRunningCountsLength;
			     i++)
			{
				Integer graderIndexRunningCount = graderIndexRunningCounts[i];
				if (graderIndexRunningCount == null)
				{
					graderIndexRunningCounts[i] = 0;
				}
			}
		}
		return graderIndexRunningCounts;
	}

	public Station setGraderIndexRunningCounts(Integer[] graderIndexRunningCounts)
	{
		this.graderIndexRunningCounts = graderIndexRunningCounts;
		return this;
	}

	/**
	 * The first call fixes a random id if none was set. setId or setArrangement can replace it
	 * afterwards.
	 */
	@Override
	public UUID getId()
	{
		if (id == null)
		{
			id = UUID.randomUUID();
		}
		return id;
	}

	public Station setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public LocalDateTime getCreatedDate()
	{
		return createdDate;
	}

	public Station setCreatedDate(LocalDateTime createdDate)
	{
		this.createdDate = createdDate;
		return this;
	}

	public String getStationUserState()
	{
		return stationUserState;
	}

	public Station setStationUserState(String stationUserState)
	{
		this.stationUserState = stationUserState;
		return this;
	}

	public Integer getRunningLockoutCount()
	{
		return runningLockoutCount;
	}

	public Station setRunningLockoutCount(Integer runningLockoutCount)
	{
		this.runningLockoutCount = runningLockoutCount;
		return this;
	}

	public UUID getStateId()
	{
		return stateId;
	}

	public Station setStateId(UUID stateId)
	{
		this.stateId = stateId;
		return this;
	}

	public boolean isCleared()
	{
		return cleared;
	}

	public Station setCleared(boolean cleared)
	{
		this.cleared = cleared;
		return this;
	}

	public String getLineName()
	{
		return lineName;
	}

	public Station<J> setLineName(String lineName)
	{
		this.lineName = lineName;
		return this;
	}

	public String getStationFullName()
	{
		return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
	}

	public String getStationShortName()
	{
		return MessageFormats.stationNumberFormat.format(getStationNumber());
	}

	public Map<UUID, Integer[]> getSessionStaffLoggedIn()
	{
		if (sessionStaffLoggedIn == null)
		{
			sessionStaffLoggedIn = new HashMap<>();
		}
		return sessionStaffLoggedIn;
	}

	/**
	 * A session seen for the first time gets five empty (-1) slots. The stored array itself is
	 * returned, so writes into it persist.
	 */
	public Integer[] getStaffLoggedIn(UUID packingSessionId)
	{
		Map<UUID, Integer[]> staffLoggedIn = getSessionStaffLoggedIn();
		if (!staffLoggedIn.containsKey(packingSessionId))
		{
			staffLoggedIn.put(packingSessionId, new Integer[]{-1, -1, -1, -1, -1});
		}
		return staffLoggedIn.get(packingSessionId);
	}

	/**
	 * Replaces the whole slot array for the session, then also passes the raw stationNumber and
	 * the array to setStationUUIDS.
	 */
	public J setStaffLoggedIn(UUID packingSessionId, Integer[] ids)
	{
		getSessionStaffLoggedIn().put(packingSessionId, ids);
		setStationUUIDS(stationNumber, ids);
		return (J) this;
	}

	/**
	 * Returns a list snapshot of the slots, so later slot writes do not show up in it.
	 */
	public List<Integer> getSessionStaffLoggedIn(UUID packingSessionId)
	{
		return Arrays.stream(getStaffLoggedIn(packingSessionId))
				.toList();
	}

	/**
	 * Drops the -1 empty-slot markers. For example, [-1, 17, -1, 4, -1] becomes [17, 4].
	 */
	public List<Integer> getSessionStaffLoggedInNoUnallocated(UUID packingSessionId)
	{
		return Arrays.stream(getStaffLoggedIn(packingSessionId))
				.filter(a -> !Integer.valueOf(-1).equals(a))
				.toList();
	}

	/**
	 * The first call only makes sure the slot array exists. The write then goes into the stored
	 * array, so slot must be below its length, which is five for a default array. Writing 17 into
	 * slot 2 of a new session gives [-1, -1, 17, -1, -1].
	 */
	public List<Integer> putStaffMemberIntoSlot(UUID packingSessionId, Integer staffId, int slot)
	{
		getSessionStaffLoggedIn(packingSessionId);
		getSessionStaffLoggedIn().get(packingSessionId)[slot] = staffId;
		return getSessionStaffLoggedIn(packingSessionId);
	}

	/**
	 * Creates the results object on first use and stamps it with the station id and number. This
	 * may generate the id or store the -5 number as side effects.
	 */
	public StationResults<?> getStationResultsRaw()
	{
		if (stationResults == null)
		{
			stationResults = new StationResults<>();
			stationResults.setStationId(getId());
			stationResults.setStationNumber(getStationNumber());
		}
		return stationResults;
	}

	/**
	 * Waste as a share of scale plus waste: 90 kg weighed and 10 kg waste gives 10%. Returns 0
	 * when nothing has been weighed, even if waste exists.
	 */
	public double getScaleWastePercentage()
	{
		double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
		double totalKg            = getScaleTotalKg();
		if (totalKg == 0.0)
		{
			return 0.0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100.0;
	}

	/**
	 * Same formula as getScaleWastePercentage, with the barcode total in place of the scale total.
	 */
	public double getBarcodeWastePercentage()
	{
		double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
		double totalKg            = getBarcodeTotalKg();
		if (totalKg == 0.0)
		{
			return 0.0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100.0;
	}

	/**
	 * Sums the weighed kilograms over every pack instruction's scale entry. An empty map gives 0.
	 */
	public double getScaleTotalKg()
	{
		double unitWeight = 0.0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	/**
	 * Looks up without creating an entry, so an unknown instruction gives 0 and leaves the map
	 * unchanged.
	 */
	public double getScaleTotalKg(UUID packInstructionId)
	{
		if (getScaleResults().containsKey(packInstructionId))
		{
			return getScaleResults().get(packInstructionId)
					.getUnitWeighedKg();
		}
		return 0.0;
	}

	public double getBarcodeTotalKg()
	{
		double unitWeight = 0.0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	/**
	 * Only the instruction id is used. An unknown id gives 0 without creating an entry.
	 */
	public double getBarcodeTotalKg(Farm<?> farm, UUID packInstructionId)
	{
		if (getBarcodeResults().containsKey(packInstructionId))
		{
			return getBarcodeResults().get(packInstructionId)
					.getUnitWeighedKg();
		}
		return 0.0;
	}

	public Map<UUID, PackInstructionResults> getPackInstructionResultsRaw()
	{
		if (packInstructionResults == null)
		{
			packInstructionResults = new HashMap<>();
		}
		return packInstructionResults;
	}

	/**
	 * The complement of the waste percentage: 90 kg weighed and 10 kg waste gives 90%. The barcode
	 * flag picks barcode totals instead of scale totals.
	 */
	private double getWeightPercentage(boolean barcode)
	{
		if (!barcode)
		{
			double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
			double totalKg            = getScaleTotalKg();
			if (totalKg == 0.0)
			{
				return 0.0;
			}
			return (getScaleTotalKg() / totalWeighedWeight) * 100.0;
		}
		else
		{
			double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
			double totalKg            = getBarcodeTotalKg();
			if (totalKg == 0.0)
			{
				return 0.0;
			}
			return (getBarcodeTotalKg() / totalWeighedWeight) * 100.0;
		}
	}

	public Map<UUID, BarcodeTotalsType> getBarcodeResults()
	{
		if (barcodeResults == null)
		{
			barcodeResults = new HashMap<>();
		}
		return barcodeResults;
	}

	public J setBarcodeResults(Map<UUID, BarcodeTotalsType> barcodeResults)
	{
		this.barcodeResults = barcodeResults;
		return (J) this;
	}

	public Map<UUID, ScaleTotalsType> getScaleResults()
	{
		if (scaleResults == null)
		{
			scaleResults = new HashMap<>();
		}
		return scaleResults;
	}

	public J setScaleResults(Map<UUID, ScaleTotalsType> scaleResults)
	{
		this.scaleResults = scaleResults;
		return (J) this;
	}

	/**
	 * The single waste entry is added only when the map is first created. A map passed to
	 * setWasteResults must include WASTE_KEY, because getWasteResult is dereferenced by the target
	 * and bonus methods.
	 */
	public Map<UUID, WasteTotalsType> getWasteResults()
	{
		if (wasteResults == null)
		{
			wasteResults = new HashMap<>();
			wasteResults.put(ResultsTotals.WASTE_KEY, new WasteTotalsType());
		}
		return wasteResults;
	}

	public WasteTotalsType getWasteResult()
	{
		return getWasteResults().get(ResultsTotals.WASTE_KEY);
	}

	public J setWasteResults(Map<UUID, WasteTotalsType> wasteResults)
	{
		this.wasteResults = wasteResults;
		return (J) this;
	}

	public double getTotalWeighedWeight()
	{
		double output = 0.0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID            key   = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			output += value.getTotalWeighedWeight();
		}
		return output;
	}

	public double getTotalWeighedCount()
	{
		double output = 0.0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID            key   = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			output += value.getTotalWeighedCount();
		}
		return output;
	}

	public double getTotalScannedWeight()
	{
		double output = 0.0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID               key   = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			output += value.getTotalScannedWeight();
		}
		return output;
	}

	/**
	 * Accumulates in a double and truncates to int on return.
	 */
	public int getTotalScannedCount()
	{
		double output = 0.0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID               key   = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			output += value.getTotalScannedCount();
		}
		return (int) output;
	}

	/**
	 * Sums every entry in the waste map, whereas getWasteTotalKg reads only the WASTE_KEY entry.
	 */
	public double getTotalWasteWeight()
	{
		double output = 0.0;
		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			UUID              key   = entry.getKey();
			WasteTotalsType value = entry.getValue();
			output += value.getTotalWasteWeight();
		}
		return output;
	}

	public double getTotalWasteCount()
	{
		double output = 0.0;
		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			UUID              key   = entry.getKey();
			WasteTotalsType value = entry.getValue();
			output += value.getTotalWasteCount();
		}
		return output;
	}

	/**
	 * Multiplies the waste entry's target by the bonus structure's targetReachEKW. A target of 100
	 * with a reach of 2 gives 200, while getTargetEkw returns the 100 unchanged.
	 */
	public double getTargetKg()
	{
		double output = 0.0;
		output += (getWasteResult().getTarget() * getWasteResult().getBonusStructure()
				.getTargetReachEKW());
		return output;
	}

	public double getTargetEkw()
	{
		double output = 0.0;
		output += getWasteResult().getTarget();
		return output;
	}

	public double getWeighedEkwCount()
	{
		double output = 0.0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwCount();
		}
		return output;
	}

	public double getScannedEkwCount()
	{
		double output = 0.0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwCount();
		}
		return output;
	}

	public double getWeighedBonusCents()
	{
		double output = 0.0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedBonusCents();
		}
		return output;
	}

	public double getScannedBonusCents()
	{
		double output = 0.0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedBonusCents();
		}
		return output;
	}

	public double getWeighedEkwEquivalent()
	{
		double output = 0.0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwEquivalent();
		}
		return output;
	}

	public double getScannedEkwEquivalent()
	{
		double output = 0.0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwEquivalent();
		}
		return output;
	}

	/**
	 * Passes null because getScaleBonusEKW does not read its session argument.
	 */
	public double getWeighedBonusEkw()
	{
		return getScaleBonusEKW(null);
	}

	public double getScannedBonusEkw()
	{
		return getBarcodeBonusEKW();
	}

	public int getBarcodeTotalCount()
	{
		int unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedUnits();
		}
		return unitCount;
	}

	public double getBarcodeTotalPallets()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedPallets();
		}
		return unitCount;
	}

	public double getBarcodeTotalEkwCount()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedEkwCount();
		}
		return unitCount;
	}

	/**
	 * Sums getUnitWeighedKgEkwEquivalent, a different per-entry figure from the
	 * getScannedEkwEquivalent that getScannedEkwEquivalent sums.
	 */
	public double getBarcodeTotalEkwEquivalent()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}

	public double getBarcodeTotalBonusCents()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusCents();
		}
		return unitCount;
	}

	public double getBarcodeTotalBonusEkw()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusEkw();
		}
		return unitCount;
	}

	public double getScaleTotalBoxes()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBoxes();
		}
		return unitCount;
	}

	public double getScaleTotalPallets()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedPallets();
		}
		return unitCount;
	}

	public double getScaleTotalEkwCount()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedEkwCount();
		}
		return unitCount;
	}

	public double getScaleTotalEkwEquivalent()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}

	public double getScaleTotalBonusCents()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusCents();
		}
		return unitCount;
	}

	public double getScaleTotalBonusEkw()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusEkw();
		}
		return unitCount;
	}

	public int getScaleTotalCount()
	{
		int unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getUnitCount();
		}
		return unitCount;
	}

	/**
	 * Like getScaleTotalKg(UUID), this looks up without creating, so an unknown instruction gives
	 * 0.
	 */
	public int getScaleTotalCount(UUID packInstructionId)
	{
		if (getScaleResults().containsKey(packInstructionId))
		{
			return getScaleResults().get(packInstructionId)
					.getUnitCount();
		}
		return 0;
	}

	public double getBarcodeTotalBoxes()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBoxes();
		}
		return unitCount;
	}

	public double getWasteTotalKg()
	{
		return getWasteResult().getUnitWeighedKg();
	}

	public double getWasteTotalCount()
	{
		return getWasteResult().getUnitCount();
	}

	@Deprecated
	public void setStationResults(StationResults<?> o)
	{
		this.stationResults = o;
	}

	/**
	 * Takes the latest weighed time across all scale entries and then the waste entry. For
	 * example, scale times of 09:00 and 09:30 with waste at 09:45 give 09:45. Returns null only
	 * when none of them has a time.
	 */
	@JsonProperty
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID            key   = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() != null)
			{
				if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
				{
					time = value.getTimeOfLastWeighedTransaction();
				}
			}
		}
		if (time != null)
		{
			if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
			{
				if (getWasteResult().getTimeOfLastWeighedTransaction()
						.isAfter(time))
				{
					time = getWasteResult().getTimeOfLastWeighedTransaction();
				}
			}
		}
		else
		{
			if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
			{
				time = getWasteResult().getTimeOfLastWeighedTransaction();
			}
		}
		return time;
	}

	/**
	 * Takes the latest time across barcode entries only. The waste entry is not considered, and
	 * null means no entry has a time.
	 */
	@JsonProperty
	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID               key   = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() != null)
			{
				if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
				{
					time = value.getTimeOfLastWeighedTransaction();
				}
			}
		}
		return time;
	}

	/**
	 * Unlike the session overload, new entries get no bonus structure. When an entry's stored file
	 * number is 0, the instruction is set again from the argument, so entries that arrived with no
	 * file number pick one up here.
	 */
	public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction)
	{
		BarcodeTotalsType barcodeTotalsType = this.getBarcodeResults().get(packInstruction.getId());
		if (barcodeTotalsType == null)
		{
			barcodeTotalsType = new BarcodeTotalsType();
			barcodeTotalsType.setPackInstruction(packInstruction);
			this.getBarcodeResults().put(packInstruction.getId(), barcodeTotalsType);
		}
		if (barcodeTotalsType.getPackInstructionFileNumber() == 0)
		{
			barcodeTotalsType.setPackInstruction(packInstruction);
		}
		return barcodeTotalsType;
	}

	/**
	 * Same creation and file-number refresh rules as getBarcodeResult(PackInstruction), applied to
	 * the scale results.
	 */
	public ScaleTotalsType getScaleResult(PackInstruction packInstruction)
	{
		ScaleTotalsType scaleTotalsType = this.getScaleResults().get(packInstruction.getId());
		if (scaleTotalsType == null)
		{
			scaleTotalsType = new ScaleTotalsType();
			scaleTotalsType.setPackInstruction(packInstruction);
			this.getScaleResults().put(packInstruction.getId(), scaleTotalsType);
		}
		if (scaleTotalsType.getPackInstructionFileNumber() == 0)
		{
			scaleTotalsType.setPackInstruction(packInstruction);
		}
		return scaleTotalsType;
	}

	public StationResults<?> getStationResults()
	{
		if (stationResults == null)
		{
			stationResults = new StationResults<>();
			stationResults.setStationId(getId());
			stationResults.setStationNumber(getStationNumber());
		}
		return stationResults;
	}

	/**
	 * Get-or-create: a missing id gets an empty PackInstructionResults, so the result is never
	 * null.
	 */
	public PackInstructionResults getPackInstructionResult(UUID packInstructionID)
	{
		var results = getPackInstructionResults().get(packInstructionID);
		if (results == null)
		{
			getPackInstructionResults().put(packInstructionID, new PackInstructionResults());
		}
		return getPackInstructionResults().get(packInstructionID);
	}

	public Map<UUID, PackInstructionResults> getPackInstructionResults()
	{
		if (packInstructionResults == null)
		{
			packInstructionResults = new HashMap<>();
		}
		return packInstructionResults;
	}

	/**
	 * Takes the arrangement's id as this station's id. A null arrangement leaves the id as it was.
	 */
	public J setArrangement(IArrangement<?, ?> arrangement)
	{
		if (arrangement != null)
		{
			this.id = arrangement.getId();
		}
		return (J) this;
	}

}
