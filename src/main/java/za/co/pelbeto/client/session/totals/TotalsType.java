/*
 * Keeps running counts, weights, EKW and bonus figures for weighed, scanned and waste units, plus
 * a per-hour map of entries of the same type, keyed by the start of each hour. deduct takes one
 * measurement back out of both the overall figures and its hour's entry. It reads pack instruction
 * sizes from the farm and the EKW rate from the session's bonus structure. Fields are protected so
 * that subclasses can update them, and most have only getters.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * The running figures of the former session totals: weighed, scanned and waste counts and weights,
 * their EKW and bonus values, and the same figures per hour. Subclasses add measurements to them.
 */
@Deprecated
public abstract class TotalsType<J extends TotalsType<J>> implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected OffsetDateTime timeOfFirstWeighedTransaction, timeOfLastWeighedTransaction;
    protected OffsetDateTime timeOfFirstScannedTransaction, timeOfLateScannedTransaction;
    protected int totalWeighedCount, totalScannedCount, totalWasteCount;
    protected int weighedUnits, scannedUnits, locks;
    protected double totalWeighedWeight, totalScannedWeight, totalWasteWeight;
    protected double weighedBonusEkw, weighedBonusCents, weighedEkwCount, weighedEkwEquivalent, weighedBoxes, weighedPallets;
    protected double scannedBoxes, scannedPallets, scannedEkwCount, scannedEkwEquivalent, scannedBonusEkw, scannedBonusCents;
    protected double target;
    /**
     * Keys are hour starts as produced by truncatedTo(HOURS), which keeps the unit's offset;
     * deduct finds an hour only under that exact key.
     */
    protected TreeMap<OffsetDateTime, J> perHourTotals = new TreeMap<>();
    /**
     * The staff numbers whose units were weighed, and scanned.
     */
    protected Set<Integer> weighedStaff = new TreeSet<>(), scannedStaff = new TreeSet<>();

    public TreeMap<OffsetDateTime, J> getPerHourTotals()
    {
        return perHourTotals;
    }

    /**
     * Returns the live set, so changes made by the caller change the totals; the TreeSet keeps
     * staff numbers sorted and unique.
     */
    public Collection<Integer> getStaffInvolved(boolean barcode)
    {
        return barcode ? scannedStaff : weighedStaff;
    }

    public int getStaffCount(boolean barcode)
    {
        return getStaffInvolved(barcode).size();
    }

    /**
     * Takes a measurement back out of the totals and out of its hour, reversing what adding it did.
     * The bonus it carried is taken off too; the lockout figure is left as it is.
     */
    public void deduct(PackingMeasurementUnit measurementUnit, Farm<?> farm, PackingSession<?> packingSession)
    {
        // The session is required even though only its bonus structure is used; a null session
        // throws here.
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        subtract(measurementUnit, farm, bonusStructure);
        // Units without a created date are removed from the overall figures only, since no hour
        // can be found for them.
        if (measurementUnit.getCreatedDate() != null)
        {
            // For example, a unit created at 10:42 is looked up under 10:00 in the same offset; if
            // no entry exists for that hour, only the overall figures change.
            J perHour = getPerHourTotals().get(measurementUnit.getCreatedDate().truncatedTo(ChronoUnit.HOURS));
            // The cast is needed because subtract is private to TotalsType, so it is not a member
            // that can be reached through the type variable J.
            if (perHour != null)
            {
                ((TotalsType<?>) perHour).subtract(measurementUnit, farm, bonusStructure);
            }
        }
    }

    private void subtract(PackingMeasurementUnit unit, Farm<?> farm, PackingSessionBonusStructureDTO bonusStructure)
    {
        // Waste units change only the waste count and weight, and no pack instruction is looked up
        // for them.
        if (unit.isWaste())
        {
            totalWasteCount -= unit.getCount();
            totalWasteWeight -= unit.getKgs();
            return;
        }
        // The unit's file number picks the pack instruction whose box, pallet and weight sizes
        // scale the figures below.
        PackInstruction packInstruction = farm.getPackInstruction(unit.getPackInstructionFileNumber());
        if (unit.isBarcode())
        {
            // Scans count boxes; units, pallets and EKW go by fruit units.
            int fruitUnits = unit.getCount() * packInstruction.getUnitsPerBox();
            totalScannedCount -= unit.getCount();
            totalScannedWeight -= unit.getKgs();
            // For example, 3 boxes at 12 units per box take 36 off scannedUnits and 3 off
            // scannedBoxes.
            scannedUnits -= fruitUnits;
            scannedBoxes -= unit.getCount();
            // Dividing by 1.0 makes this a floating-point division, so 36 units on a 72-unit
            // pallet take off 0.5 rather than 0.
            scannedPallets -= (fruitUnits / 1.0) / packInstruction.getUnitsPerPallet();
            // The EKW count is fruit units times unit weight, divided by targetReachEKW; 36 units
            // of 5 kg at a reach of 15 take off 12.
            scannedEkwCount -= fruitUnits * packInstruction.getUnitWeight() / bonusStructure.getTargetReachEKW();
            // The equivalent is recomputed from the whole count rather than subtracted, so after a
            // deduction it equals scannedEkwCount times the current targetReachEKW; in the example
            // that is 12 × 15 = 180 less.
            scannedEkwEquivalent = scannedEkwCount * bonusStructure.getTargetReachEKW();
            // The bonus figures come from the unit itself, so no bonus rule is applied again when
            // the unit is taken off.
            scannedBonusEkw -= unit.getBonusEkw();
            scannedBonusCents -= unit.getBonusCents();
        }
        else
        {
            // A weighed unit's count is already in fruit units, so its boxes and pallets are
            // fractions of that count.
            totalWeighedCount -= unit.getCount();
            totalWeighedWeight -= unit.getKgs();
            weighedUnits -= unit.getCount();
            // For example, 30 units at 12 per box take off 2.5 boxes.
            weighedBoxes -= (unit.getCount() / 1.0) / packInstruction.getUnitsPerBox();
            weighedPallets -= (unit.getCount() / 1.0) / packInstruction.getUnitsPerPallet();
            // Same EKW rule as for scans: 30 units of 5 kg at a reach of 15 take off 10, and the
            // equivalent becomes the new count times 15.
            weighedEkwCount -= unit.getCount() * packInstruction.getUnitWeight() / bonusStructure.getTargetReachEKW();
            weighedEkwEquivalent = weighedEkwCount * bonusStructure.getTargetReachEKW();
            weighedBonusEkw -= unit.getBonusEkw();
            weighedBonusCents -= unit.getBonusCents();
        }
    }

    /**
     * Waste share of scanned plus waste weight: 90 kg scanned and 10 kg waste gives 10. Without
     * scanned weight this is 0.
     */
    public double getWastePercentageBarcode()
    {
        return totalScannedWeight == 0.0 ? 0.0 : totalWasteWeight / (totalScannedWeight + totalWasteWeight) * 100.0;
    }

    /**
     * Weighed share of weighed plus waste weight: 90 kg weighed and 10 kg waste gives 90.
     */
    public double getWeightPercentageScale()
    {
        // Unlike the barcode waste share, this reports the weighed part; with no weighed weight it
        // is 0.
        return totalWeighedWeight == 0.0 ? 0.0 : totalWeighedWeight / (totalWeighedWeight + totalWasteWeight) * 100.0;
    }

    /**
     * Scanned share of scanned plus waste weight: 90 kg scanned and 10 kg of waste give 90.
     */
    public double getWeightPercentageBarcode()
    {
        return totalScannedWeight == 0.0 ? 0.0 : totalScannedWeight / (totalScannedWeight + totalWasteWeight) * 100.0;
    }

    public OffsetDateTime getTimeOfFirstWeighedTransaction()
    {
        return timeOfFirstWeighedTransaction;
    }

    public OffsetDateTime getTimeOfLastWeighedTransaction()
    {
        return timeOfLastWeighedTransaction;
    }

    public OffsetDateTime getTimeOfFirstScannedTransaction()
    {
        return timeOfFirstScannedTransaction;
    }

    public OffsetDateTime getTimeOfLateScannedTransaction()
    {
        return timeOfLateScannedTransaction;
    }

    public int getTotalWeighedCount()
    {
        return totalWeighedCount;
    }

    public int getTotalScannedCount()
    {
        return totalScannedCount;
    }

    public int getTotalWasteCount()
    {
        return totalWasteCount;
    }

    public int getWeighedUnits()
    {
        return weighedUnits;
    }

    public int getScannedUnits()
    {
        return scannedUnits;
    }

    public int getLocks()
    {
        return locks;
    }

    public double getTotalWeighedWeight()
    {
        return totalWeighedWeight;
    }

    public double getTotalScannedWeight()
    {
        return totalScannedWeight;
    }

    public double getTotalWasteWeight()
    {
        return totalWasteWeight;
    }

    public double getWeighedBonusEkw()
    {
        return weighedBonusEkw;
    }

    /**
     * Setters exist only for the bonus figures, so those can be replaced as a whole; within this
     * class the other figures change only through deduct.
     */
    public J setWeighedBonusEkw(double weighedBonusEkw)
    {
        this.weighedBonusEkw = weighedBonusEkw;
        return (J) this;
    }

    public double getWeighedBonusCents()
    {
        return weighedBonusCents;
    }

    public J setWeighedBonusCents(double weighedBonusCents)
    {
        this.weighedBonusCents = weighedBonusCents;
        return (J) this;
    }

    public double getWeighedEkwCount()
    {
        return weighedEkwCount;
    }

    public double getWeighedEkwEquivalent()
    {
        return weighedEkwEquivalent;
    }

    public double getWeighedBoxes()
    {
        return weighedBoxes;
    }

    public double getWeighedPallets()
    {
        return weighedPallets;
    }

    public double getScannedBoxes()
    {
        return scannedBoxes;
    }

    public double getScannedPallets()
    {
        return scannedPallets;
    }

    public double getScannedEkwCount()
    {
        return scannedEkwCount;
    }

    public double getScannedEkwEquivalent()
    {
        return scannedEkwEquivalent;
    }

    public double getScannedBonusEkw()
    {
        return scannedBonusEkw;
    }

    public J setScannedBonusEkw(double scannedBonusEkw)
    {
        this.scannedBonusEkw = scannedBonusEkw;
        return (J) this;
    }

    public double getScannedBonusCents()
    {
        return scannedBonusCents;
    }

    public J setScannedBonusCents(double scannedBonusCents)
    {
        this.scannedBonusCents = scannedBonusCents;
        return (J) this;
    }

    public double getTarget()
    {
        return target;
    }
}
