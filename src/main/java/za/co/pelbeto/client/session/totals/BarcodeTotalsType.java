/*
 * Exposes the scanned totals kept by the generic Totals base under barcode-specific names. It
 * derives units, boxes, pallets and EKW counts from the base's unit count, weighed kilograms and
 * pack sizes. It works out an EKW bonus above the bonus structure's target, and turns the current
 * totals into a barcode PackingMeasurementUnit.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;

public class BarcodeTotalsType
        extends Totals<BarcodeTotalsType>
        implements Serializable
{
    private static final long serialVersionUID = 1L;

    public BarcodeTotalsType()
    {
        super();
    }

    /**
     * Returns the bonus for this division in EKW
     */
    public double getBarcodeBonusEKW()
    {
        double output = 0.0;
        // In pay-per-unit mode no target is taken off: the whole scanned EKW count is the bonus.
        if (getBonusStructure().getPayPerInstructionUnit())
        {
            return getScannedEkwCount();
        }

        double scannedEkwCount = getScannedEkwCount();
        // intValue drops any fraction, so a target of 100.7 is compared as 100.
        double targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW().intValue();

        // Clamped at zero. With a target of 100 and 120 scanned the result is 20; with 80 scanned
        // it is 0.
        double bonusEkw = Math.max(0.0, ((scannedEkwCount) - targetEkw));
        if (getBonusStructure().getTargetDoesNotAccumulatePerStaff())
        {
            return bonusEkw;
        } else
        {
            return bonusEkw;
        }
    }

    public int getTotalScannedCount()
    {
        return getUnitCount();
    }

    public double getTotalScannedWeight()
    {
        return getUnitWeighedKg();
    }

    public int getScannedUnits()
    {
        // With 12 units per box, 5 scanned boxes give 60 units. A zero or negative box size falls
        // back to the raw count.
        return getUnitsPerBox() > 0 ? getUnitCount() * getUnitsPerBox() : getUnitCount();
    }

    public double getScannedBoxes()
    {
        return getUnitCount();
    }

    public double getScannedPallets()
    {
        int unitsPerPallet = getUnitsPerPallet();
        // A pallet size of zero or less returns 0 instead of dividing by it.
        if (unitsPerPallet <= 0)
        {
            return 0;
        }
        int fruitUnits = getUnitsPerBox() > 0 ? getUnitCount() * getUnitsPerBox() : getUnitCount();
        // Dividing by 1.0 keeps the division fractional: 10 boxes of 12 give 120 units, which on a
        // 240-unit pallet is 0.5 pallets.
        return (fruitUnits / 1.0) / unitsPerPallet;
    }

    public double getScannedEkwCount()
    {
        // Weighed kilograms over the EKW divisor: 50 kg with an EKW of 2.5 gives 20.
        return getUnitWeighedKg() / getEkw();
    }

    @Override
    public double getEkwCount()
    {
        return (getUnitWeighedKg() / 1.0) / getEkw();
    }

    public double getScannedEkwEquivalent()
    {
        return getUnitWeighedKgEkwEquivalent();
    }

    public double getStationTarget()
    {
        return getTarget();
    }

    public double getScannedBonusCents()
    {
        return getBonusCents();
    }

    public double getScannedBonusEkw()
    {
        return getBonusEkw();
    }

    @Override
    public PackingMeasurementUnit toMeasurementUnit()
    {
        PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
        // Each call creates a new random id and the current timestamp, so repeated calls yield
        // distinct measurement units.
        measurementUnit.setId(UUID.randomUUID());
        measurementUnit.setBarcode(true);
        measurementUnit.setCreatedDate(OffsetDateTime.now());
        measurementUnit.setKgs(getUnitWeighedKg());
        // The raw unit count is stored, not multiplied by units per box.
        measurementUnit.setCount(getUnitCount());
        return measurementUnit;
    }
}
