/*
 * Exposes the weight and count that the Totals base accumulates as waste figures, and turns them
 * into a measurement unit flagged as waste. The EKW count divides that same weight by the base's
 * ekw.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;

/**
 * Totals for waste weighed at a station. Waste carries no pack instruction, so its EKW comes from
 * its weight alone.
 */
public class WasteTotalsType
        extends Totals<WasteTotalsType>
        implements Serializable
{
    private static final long serialVersionUID = 1L;

    public WasteTotalsType()
    {
        super();
    }

    public double getTotalWasteWeight()
    {
        return getUnitWeighedKg();
    }

    public int getTotalWasteCount()
    {
        return getUnitCount();
    }

    /**
     * Example: 9 kg of waste with ekw 4.5 gives 2.
     */
    public double getWasteEkwCount()
    {
        // With an ekw of 0 the double division yields Infinity, or NaN when the weight is 0 too,
        // instead of throwing.
        return getUnitWeighedKg() / getEkw();
    }

    @Override
    public PackingMeasurementUnit toMeasurementUnit()
    {
        PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
        // Each call builds a new unit with a random id and the current time.
        measurementUnit.setId(UUID.randomUUID());
        measurementUnit.setWaste(true);
        measurementUnit.setCreatedDate(OffsetDateTime.now());
        measurementUnit.setKgs(getUnitWeighedKg());
        measurementUnit.setCount(getUnitCount());
        return measurementUnit;
    }
}
