/*
 * Keeps running packing totals (unit count, weighed kilograms, first and last transaction times)
 * and derives bonus EKW and bonus cents from them, using a bonus structure and values copied from
 * a pack instruction. Each unit passed to addMeasurementUnit updates both the overall totals and
 * one quarter-hour bucket in perHourTotals. Every bucket is a fresh instance of the same concrete
 * subclass, seeded with this object's instruction and bonus settings. Bonus figures are computed
 * on read: getEkwCount feeds getEkwWeighed, getBonusEkw compares that with getTarget, and
 * getBonusCents prices the result. Set the pack instruction and bonus structure before adding
 * units, because a bucket copies those values only when it is created.
 */
package za.co.pelbeto.client.session.totals;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import lombok.SneakyThrows;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * J is the concrete subclass itself, so the setters and addMeasurementUnit return the subclass
 * type for chaining, and buckets are stored as that type.
 */
public abstract class Totals<J extends Totals<J>> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Divisor that turns kilograms into EKW in getEkwCount and getBonusEkw; it defaults to 4.5 and
     * is copied into each new bucket.
     */
    private double ekw = 4.5;

    private double stationTotalUnitWeightKg;
    private double stationUnitWeightKg;
    private double unitWeight;
    private double unitWeighedKg;
    private int unitCount;
    private int unitsPerBox;
    private int unitsPerPallet;
    private double centsPerStaff;
    private double difficultyToken;
    private int packInstructionFileNumber;
    private double staffMultiplier;
    private PackingSessionBonusStructureDTO bonusStructure;
    private OffsetDateTime timeOfFirstWeighedTransaction, timeOfLastWeighedTransaction;
    /**
     * Buckets keyed by the start of their quarter-hour slot; the TreeMap keeps them in time order.
     */
    private TreeMap<OffsetDateTime, J> perHourTotals = new TreeMap<>();

    public abstract PackingMeasurementUnit toMeasurementUnit();

    /**
     * Resets only the count, kilograms and buckets; the first and last transaction times and the
     * instruction and bonus settings survive, so a cleared object keeps its old time span.
     */
    public void clear()
    {
        unitCount = 0;
        unitWeighedKg = 0;
        perHourTotals.clear();
    }

    /**
     * SneakyThrows lets the reflective newInstance call below throw its checked exceptions
     * unchecked; the concrete subclass needs an accessible no-argument constructor.
     */
    @SneakyThrows
    public J addMeasurementUnit(PackingMeasurementUnit measurementUnit)
    {
        unitWeighedKg += measurementUnit.getKgs();
        unitCount += measurementUnit.getCount();
        // A unit without a created date is counted at the current time, so it lands in the current
        // quarter-hour bucket.
        OffsetDateTime effectiveTimestamp = measurementUnit.getCreatedDate() != null ? measurementUnit.getCreatedDate() : OffsetDateTime.now();
        // Widens the overall span: the earliest timestamp seen becomes the first time and the
        // latest becomes the last, whatever order the units arrive in.
        if (timeOfFirstWeighedTransaction == null || (effectiveTimestamp != null && effectiveTimestamp.isBefore(timeOfFirstWeighedTransaction)))
        {
            timeOfFirstWeighedTransaction = effectiveTimestamp;
        }
        if (timeOfLastWeighedTransaction == null || (effectiveTimestamp != null && effectiveTimestamp.isAfter(timeOfLastWeighedTransaction)))
        {
            timeOfLastWeighedTransaction = effectiveTimestamp;
        }
        var timeToHour = getTimeToHour(effectiveTimestamp);
        if (getPerHourTotals().get(timeToHour) == null)
        {
            // Creates the bucket as the same runtime class as this object, with zero totals and
            // this object's instruction, bonus and ekw settings.
            J obj = (J) this.getClass()
                    .newInstance();

            obj.setUnitCount(0);
            obj.setUnitWeighedKg(0);
            obj.setUnitWeight(this.unitWeight);
            obj.setBonusStructure(bonusStructure);
            obj.setDifficultyToken(this.difficultyToken);
            obj.setEkw(this.ekw);
            obj.setCentsPerStaff(this.centsPerStaff);
            obj.setUnitsPerBox(this.unitsPerBox);
            obj.setUnitsPerPallet(this.unitsPerPallet);
            obj.setPackInstructionFileNumber(this.packInstructionFileNumber);
            getPerHourTotals().put(timeToHour, obj);
        }
        J perHour = null;
        // A bucket read back from JSON can be a plain Map, because the map's value type is erased.
        // It is converted to the concrete class with the default ObjectMapper bound in the Guice
        // context, and the put at the end stores the converted object back, so the conversion
        // happens once.
        if (getPerHourTotals().get(timeToHour) instanceof Map)
        {
            Map<?, ?> deser = (Map<?, ?>) getPerHourTotals().get(timeToHour);
            perHour = (J) IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                   .convertValue(deser, this.getClass());
        }
        else
        {
            perHour = getPerHourTotals().get(timeToHour);
        }

        // The bucket keeps its own running sums and time span, updated the same way as the overall
        // ones above.
        perHour.setUnitWeighedKg(perHour.getUnitWeighedKg() + measurementUnit.getKgs());
        perHour.setUnitCount(perHour.getUnitCount() + measurementUnit.getCount());
        if (perHour.getTimeOfFirstWeighedTransaction() == null || (effectiveTimestamp != null && effectiveTimestamp.isBefore(perHour.getTimeOfFirstWeighedTransaction())))
        {
            perHour.setTimeOfFirstWeighedTransaction(effectiveTimestamp);
        }
        if (perHour.getTimeOfLastWeighedTransaction() == null || (effectiveTimestamp != null && effectiveTimestamp.isAfter(perHour.getTimeOfLastWeighedTransaction())))
        {
            perHour.setTimeOfLastWeighedTransaction(effectiveTimestamp);
        }
        getPerHourTotals().put(timeToHour, perHour);

        return (J) this;
    }

    // Buckets the time into its quarter-hour slot.
    private OffsetDateTime getTimeToHour(OffsetDateTime time)
    {
        // For example, 10:47:33.5 is truncated to 10:47, the minute becomes 47 / 15 = 3, times 15
        // = 45, giving the 10:45:00 slot.
        return time.truncatedTo(ChronoUnit.MINUTES)
                   .withMinute((time.getMinute() / 15) * 15)
                   .withSecond(0)
                   .withNano(0);
    }

    /**
     * Copies six instruction values onto this object only: existing buckets keep the values they
     * were created with, and only buckets created later inherit the new ones.
     */
    public J setPackInstruction(PackInstruction packInstruction)
    {
        this.centsPerStaff = packInstruction.getCentsBonusPerStaffMember();
        this.difficultyToken = packInstruction.getTokenRating();
        this.packInstructionFileNumber = packInstruction.getFileNumber();
        this.unitsPerPallet = packInstruction.getUnitsPerPallet();
        this.unitsPerBox = packInstruction.getUnitsPerBox();
        this.unitWeight = packInstruction.getUnitWeight();
        return (J) this;
    }

    /**
     * Paying per instruction unit ignores EKW: 120 units at 30 cents gives 3600. Otherwise the
     * bonus EKW is priced per EKW, after being divided by the difficulty token when paying per
     * token: 11.11 EKW with token 2 at 10 cents gives 55.55.
     */
    @JsonProperty
    public double getBonusCents()
    {
        if (getBonusStructure().getPayPerInstructionUnit())
        {
            return getUnitCount() * getCentsPerStaff();
        }
        double bonusEkw = getBonusEkw();
        if (getBonusStructure().getPayPerToken())
        {
            bonusEkw = bonusEkw / getDifficultyToken();
        }
        return bonusEkw * getBonusStructure().getPayTheStaffMemberCentsPerEKWThereafter();
    }

    /**
     * Turns the target into kilograms by multiplying by ekw and returns the surplus in EKW. For
     * example, target 100 at 4.5 is 450; with 500 weighed the surplus is 50, and 50 / 4.5 ≈ 11.11.
     * At or below target it returns 0, so the result is never negative.
     */
    @JsonProperty
    public double getBonusEkw()
    {
        var targetKg = getTarget() * getEkw();
        var difference = getEkwWeighed() - targetKg;
        if (difference <= 0)
        {
            return 0;
        }
        else
        {
            return difference / getEkw();
        }
    }

    /**
     * Zero when paying per instruction unit; otherwise the structure's number of target-reach EKW
     * units.
     */
    @JsonProperty
    public double getTarget()
    {
        double targetEkw = -1.0;
        if (getBonusStructure().getPayPerInstructionUnit())
        {
            targetEkw = 0.0;
        }
        else
        {
            targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW();
        }

        return targetEkw;
    }

    public int getUnitsPerPallet()
    {
        return unitsPerPallet;
    }

    public J setUnitsPerPallet(int unitsPerPallet)
    {
        this.unitsPerPallet = unitsPerPallet;
        return (J) this;
    }

    public J setCentsPerStaff(double centsPerStaff)
    {
        this.centsPerStaff = centsPerStaff;
        return (J) this;
    }

    /**
     * Lazily creates a default structure so the bonus getters never see null; the new instance is
     * kept, so later reads and new buckets share it.
     */
    public PackingSessionBonusStructureDTO getBonusStructure()
    {
        if (bonusStructure == null)
        {
            bonusStructure = new PackingSessionBonusStructureDTO();
        }
        return bonusStructure;
    }

    public J setBonusStructure(PackingSessionBonusStructureDTO bonusStructure)
    {
        this.bonusStructure = bonusStructure;
        return (J) this;
    }

    public double getUnitWeight()
    {
        return unitWeight;
    }

    public J setUnitWeight(double unitWeight)
    {
        this.unitWeight = unitWeight;
        return (J) this;
    }

    public int getUnitCount()
    {
        return unitCount;
    }

    public J setUnitCount(int unitCount)
    {
        this.unitCount = unitCount;
        return (J) this;
    }

    public double getCentsPerStaff()
    {
        return centsPerStaff;
    }

    public double getDifficultyToken()
    {
        return difficultyToken;
    }

    public J setDifficultyToken(double difficultyToken)
    {
        this.difficultyToken = difficultyToken;
        return (J) this;
    }

    public int getPackInstructionFileNumber()
    {
        return packInstructionFileNumber;
    }

    public J setPackInstructionFileNumber(int packInstructionFileNumber)
    {
        this.packInstructionFileNumber = packInstructionFileNumber;
        return (J) this;
    }

    public double getEkw()
    {
        return ekw;
    }

    public J setEkw(double ekw)
    {
        this.ekw = ekw;
        return (J) this;
    }

    public double getUnitWeighedKg()
    {
        return unitWeighedKg;
    }

    public J setUnitWeighedKg(double unitWeighedKg)
    {
        this.unitWeighedKg = unitWeighedKg;
        return (J) this;
    }

    public int getUnitsPerBox()
    {
        return unitsPerBox;
    }

    public J setUnitsPerBox(int unitsPerBox)
    {
        this.unitsPerBox = unitsPerBox;
        return (J) this;
    }

    /**
     * Uses count times the instruction's unit weight, not the measured kilograms: 200 units at
     * 2.25 kg is 450 kg, and 450 divided by ekw 4.5 gives 100.
     */
    public double getEkwCount()
    {
        double countOfUnitWeighed = getUnitCount() * getUnitWeight();
        return countOfUnitWeighed / 1 / getEkw();
    }

    /**
     * Scales the EKW count by the structure's target-reach EKW; getBonusEkw compares this figure
     * with target times ekw.
     */
    public double getEkwWeighed()
    {
        return getEkwCount() * getBonusStructure().getTargetReachEKW();
    }

    public double getUnitWeighedKgEkwEquivalent()
    {
        return getEkwWeighed();
    }

    public OffsetDateTime getTimeOfFirstWeighedTransaction()
    {
        return timeOfFirstWeighedTransaction;
    }

    public J setTimeOfFirstWeighedTransaction(OffsetDateTime timeOfFirstWeighedTransaction)
    {
        this.timeOfFirstWeighedTransaction = timeOfFirstWeighedTransaction;
        return (J) this;
    }

    public OffsetDateTime getTimeOfLastWeighedTransaction()
    {
        return timeOfLastWeighedTransaction;
    }

    public J setTimeOfLastWeighedTransaction(OffsetDateTime timeOfLastWeighedTransaction)
    {
        this.timeOfLastWeighedTransaction = timeOfLastWeighedTransaction;
        return (J) this;
    }

    public TreeMap<OffsetDateTime, J> getPerHourTotals()
    {
        return perHourTotals;
    }

    public J setPerHourTotals(TreeMap<OffsetDateTime, J> perHourTotals)
    {
        this.perHourTotals = perHourTotals;
        return (J) this;
    }

    /**
     * An unset (zero) multiplier reads as 1.
     */
    public double getStaffMultiplier()
    {
        if (staffMultiplier == 0)
        {
            return 1;
        }
        return staffMultiplier;
    }

    public J setStaffMultiplier(double staffMultiplier)
    {
        this.staffMultiplier = staffMultiplier;
        return (J) this;
    }

    /**
     * Adds the other totals' count and its EKW-weighed equivalent, which comes from its count and
     * unit weight rather than its stored kilograms; buckets, times and settings are left
     * unchanged.
     */
    public J merge(J totals)
    {
        this.unitCount += totals.getUnitCount();
        this.unitWeighedKg += totals.getUnitWeighedKgEkwEquivalent();
        return (J) this;
    }

    public double getStationTotalUnitWeightKg()
    {
        return stationTotalUnitWeightKg;
    }

    public Totals<J> setStationTotalUnitWeightKg(double stationTotalUnitWeightKg)
    {
        this.stationTotalUnitWeightKg = stationTotalUnitWeightKg;
        return this;
    }

    public double getStationUnitWeightKg()
    {
        return stationUnitWeightKg;
    }

    public Totals<J> setStationUnitWeightKg(double stationUnitWeightKg)
    {
        this.stationUnitWeightKg = stationUnitWeightKg;
        return this;
    }
}
