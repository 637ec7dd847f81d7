/*
 * Exposes the weighed totals kept by the generic Totals base under scale-specific names. It adds a
 * lockout counter that clear resets and that is written into the PackingMeasurementUnit this class
 * produces. It works out an EKW bonus above the target the same way as the barcode totals. Unlike
 * the barcode type, boxes and pallets here divide the raw unit count directly by the pack sizes.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.session.PackingSession;

public class ScaleTotalsType
        extends Totals<ScaleTotalsType>
        implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the lockout figure last given to setLocks. clear sets it back to 0, and
     * toMeasurementUnit copies it into the unit's lockouts.
     */
    private int locks;

    public ScaleTotalsType()
    {
        super();
    }

    /**
     * Returns the bonus for this division in EKW
     */
    public double getScaleBonusEKW(PackingSession<?> packingSession)
    {
        double output = 0.0;
        // In pay-per-unit mode the whole weighed EKW count is returned with no target subtracted.
        if (getBonusStructure().getPayPerInstructionUnit())
        {
            return getWeighedEkwCount();
        }

        double weighedEkwCount = getWeighedEkwCount();
        // The target is truncated to a whole number before it is subtracted.
        double targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW().intValue();

        // Clamped at zero. With a target of 100 and 120 weighed the result is 20; with 80 weighed
        // it is 0.
        double bonusEkw = Math.max(0.0, (weighedEkwCount - (targetEkw)));
        if (getBonusStructure().getTargetDoesNotAccumulatePerStaff())
        {
            return bonusEkw;
        } else
        {
            return bonusEkw;
        }
    }

    public int getTotalWeighedCount()
    {
        return getUnitCount();
    }

    public double getTotalWeighedWeight()
    {
        return getUnitWeighedKg();
    }

    public double getWeighedEkwCount()
    {
        // Takes the base class's EKW count as it is.
        return getEkwCount();
    }

    public double getWeighedEkwEquivalent()
    {
        return getUnitWeighedKgEkwEquivalent();
    }

    public double getWeighedBonusEkw()
    {
        return getBonusEkw();
    }

    public double getWeighedBonusCents()
    {
        return getBonusCents();
    }

    public int getWeighedUnits()
    {
        return getUnitCount();
    }

    public double getWeighedBoxes()
    {
        // Fractional result: 30 units with 12 per box give 2.5 boxes.
        return (getUnitCount() / 1.0) / getUnitsPerBox();
    }

    public double getWeighedPallets()
    {
        // With 240 units per pallet, 120 units give 0.5 pallets.
        return (getUnitCount() / 1.0) / getUnitsPerPallet();
    }

    @Override
    public void clear()
    {
        // The base totals are cleared first, then the lockout counter, so a cleared object reports
        // no lockouts.
        super.clear();
        locks = 0;
    }

    public int getLocks()
    {
        return locks;
    }

    public ScaleTotalsType setLocks(int locks)
    {
        this.locks = locks;
        // Returns this so calls can be chained.
        return this;
    }

    @Override
    public PackingMeasurementUnit toMeasurementUnit()
    {
        PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
        measurementUnit.setId(UUID.randomUUID());
        // false marks the unit as a scale reading rather than a barcode scan.
        measurementUnit.setBarcode(false);
        measurementUnit.setCreatedDate(OffsetDateTime.now());
        measurementUnit.setKgs(getUnitWeighedKg());
        measurementUnit.setCount(getUnitCount());
        measurementUnit.setLockouts(locks);
        return measurementUnit;
    }
}
