/*
 * Lets any holder of scale, barcode and waste result maps get session-wide figures by summing over
 * their entries with default methods. Nothing is cached: each call streams the maps again, so the
 * figures always reflect the current entries and cost a full pass per call. Every waste figure
 * goes through the single entry under WASTE_KEY, so implementations must keep that entry present.
 */
package za.co.pelbeto.client.session;

import java.util.Map;
import java.util.UUID;

import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;

/**
 * The running totals of a session or of one of its lines, summed over their result maps per pack
 * instruction, read the way a station reads its own.
 */
public interface ResultsTotals
{
    /**
     * The key of the one waste entry, as on a station.
     */
    UUID WASTE_KEY = UUID.fromString("00000000-0000-0000-0000-000000000000");

    Map<UUID, ScaleTotalsType> getScaleResults();

    Map<UUID, BarcodeTotalsType> getBarcodeResults();

    Map<UUID, WasteTotalsType> getWasteResults();

    /**
     * Returns null when the map has no entry under WASTE_KEY, and every waste method below then
     * throws.
     */
    default WasteTotalsType getWasteResult()
    {
        return getWasteResults().get(WASTE_KEY);
    }

    default double getTargetEkw()
    {
        return getWasteResult().getTarget();
    }

    default int getBarcodeTotalCount()
    {
        // An empty map gives 0; the int sum can overflow silently for very large totals.
        return getBarcodeResults().values().stream().mapToInt(BarcodeTotalsType::getScannedUnits).sum();
    }

    default double getBarcodeTotalBoxes()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBoxes).sum();
    }

    default double getBarcodeTotalPallets()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedPallets).sum();
    }

    default double getBarcodeTotalBonusEkw()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBonusEkw).sum();
    }

    default double getBarcodeTotalEkwCount()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedEkwCount).sum();
    }

    default double getBarcodeTotalEkwEquivalent()
    {
        // Uses the Totals accessor shared by both kinds of entry, which is why the scale EKW
        // equivalent below reads the same method.
        return getBarcodeResults().values().stream().mapToDouble(Totals::getUnitWeighedKgEkwEquivalent).sum();
    }

    default double getBarcodeTotalBonusCents()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBonusCents).sum();
    }

    default double getBarcodeTotalKg()
    {
        return getBarcodeResults().values().stream().mapToDouble(Totals::getUnitWeighedKg).sum();
    }

    default int getScaleTotalCount()
    {
        // Counts come from Totals.getUnitCount, while getTotalWeighedCount further down sums a
        // separate accessor, getTotalWeighedCount.
        return getScaleResults().values().stream().mapToInt(Totals::getUnitCount).sum();
    }

    default double getScaleTotalBoxes()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBoxes).sum();
    }

    default double getScaleTotalPallets()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedPallets).sum();
    }

    default double getScaleTotalBonusEkw()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBonusEkw).sum();
    }

    default double getScaleTotalEkwCount()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedEkwCount).sum();
    }

    default double getScaleTotalEkwEquivalent()
    {
        return getScaleResults().values().stream().mapToDouble(Totals::getUnitWeighedKgEkwEquivalent).sum();
    }

    default double getScaleTotalBonusCents()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBonusCents).sum();
    }

    default double getScaleTotalKg()
    {
        return getScaleResults().values().stream().mapToDouble(Totals::getUnitWeighedKg).sum();
    }

    /**
     * The waste figures read the one waste entry directly rather than summing the map.
     */
    default double getWasteTotalCount()
    {
        return getWasteResult().getUnitCount();
    }

    default double getWasteTotalKg()
    {
        return getWasteResult().getUnitWeighedKg();
    }

    /**
     * Waste share of scale plus waste weight, 0 without scale weight, as on a station.
     */
    default double getScaleWastePercentage()
    {
        // For example, 90 kg on the scale and 10 kg of waste give 10 / 100 * 100 = 10. With no
        // scale weight the result is 0 even when there is waste, which also avoids 0/0 when both
        // weights are zero.
        return getScaleTotalKg() == 0.0 ? 0.0 : getWasteTotalKg() / (getScaleTotalKg() + getWasteTotalKg()) * 100.0;
    }

    default double getBarcodeWastePercentage()
    {
        // The same share, measured against scanned weight; it is 0 when no scanned weight is
        // recorded.
        return getBarcodeTotalKg() == 0.0 ? 0.0 : getWasteTotalKg() / (getBarcodeTotalKg() + getWasteTotalKg()) * 100.0;
    }

    /**
     * The int sum is widened to double on return.
     */
    default double getTotalWeighedCount()
    {
        return getScaleResults().values().stream().mapToInt(ScaleTotalsType::getTotalWeighedCount).sum();
    }

    default double getTotalScannedWeight()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getTotalScannedWeight).sum();
    }

    default double getTotalWeighedWeight()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getTotalWeighedWeight).sum();
    }
}
