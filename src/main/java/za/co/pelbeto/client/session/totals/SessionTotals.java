/*
 * Accumulates packing-session totals from each PackingMeasurementUnit, both overall and in a
 * per-hour bucket keyed by the unit's creation time cut to the hour. updateTotals finds or creates
 * that bucket and stamps first and last transaction times on this object and on the bucket. It
 * then sends the unit to the waste, barcode or scale processor, and each processor adds its
 * counts, weights, EKW, bonus and box or pallet figures to both. Subclasses override the
 * processors to change the accumulation. configureStationTarget sets the target from the bonus
 * structure's flags and the station's staff count.
 */
package za.co.pelbeto.client.session.totals;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.representations.ICopyable;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class SessionTotals<J extends SessionTotals<J>>
        extends TotalsCalculator<J>
        implements IJsonRepresentation<J>,
                   Serializable,
                   ICopyable<J>
{
    private static final long serialVersionUID = 1L;

    /**
     * Cuts the time to the hour, keeping its offset. 10:47:12 becomes 10:00:00, so every unit
     * created within one clock hour shares a bucket.
     */
    private OffsetDateTime getTimeToHour(OffsetDateTime time)
    {
        return time.truncatedTo(ChronoUnit.HOURS);
    }

    public void updateTotals(PackingMeasurementUnit pmu,
                             PackingSession<?> packingSession,
                             Farm<?> farm,
                             int staffCount)
    {
        // The bucket key comes from the unit's creation time, while the transaction timestamps
        // below use the current time.
        OffsetDateTime timeToHour = getTimeToHour(pmu.getCreatedDate());
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        /*
            Total Totals Records
         */

        J perHour = null;
        // An instance of the same runtime class from IGuiceContext serves as the bucket for an
        // hour that has none yet.
        final SessionTotals obj = IGuiceContext.get(this.getClass());
        if(LinkedHashMap.class.isAssignableFrom(this.getClass()))
        {

        }
        try
        {
            // Looks the hour up in the per-hour map as a TreeMap and falls back to obj when it is
            // absent. If the map is not a TreeMap, the cast fails and the catch uses obj.
            perHour = (J) ((TreeMap) getPerHourTotals()).getOrDefault(timeToHour, obj);
        }
        catch (Throwable T)
        {
            perHour = (J)obj;
        }
        // Stores the bucket before processing, because the processors fetch it again with
        // get(timeToHour) and would otherwise get null for a new hour.
        getPerHourTotals().put(timeToHour, perHour);

        // Waste is checked first, so a unit flagged as both waste and barcode is counted only as
        // waste, under the weighed timestamps.
        if (pmu.isWaste())
        {
            // The first time is set once per object and the last time on every unit. Both record
            // processing time, not the unit's creation time.
            if(timeOfFirstWeighedTransaction == null)
            {
                timeOfFirstWeighedTransaction = OffsetDateTime.now();
            }
            timeOfLastWeighedTransaction = OffsetDateTime.now();

            if(perHour.timeOfFirstWeighedTransaction == null)
            {
                perHour.timeOfFirstWeighedTransaction = OffsetDateTime.now();
            }
            perHour.timeOfLastWeighedTransaction = OffsetDateTime.now();
            processWasteMeasurement(pmu, timeToHour);
        }
        else if (pmu.isBarcode())
        {
            if(timeOfFirstScannedTransaction == null)
            {
                timeOfFirstScannedTransaction = OffsetDateTime.now();
            }
            timeOfLateScannedTransaction = OffsetDateTime.now();

            if(perHour.timeOfFirstScannedTransaction == null)
            {
                perHour.timeOfFirstScannedTransaction = OffsetDateTime.now();
            }
            perHour.timeOfLateScannedTransaction = OffsetDateTime.now();
            // The barcode and scale processors receive the same arguments; the waste processor
            // needs only the unit and the hour.
            processBarcodeMeasurement(pmu, timeToHour, bonusStructure, packingSession, farm, staffCount);
        }
        else
        {
            if(timeOfFirstWeighedTransaction == null)
            {
                timeOfFirstWeighedTransaction = OffsetDateTime.now();
            }
            timeOfLastWeighedTransaction = OffsetDateTime.now();

            if(perHour.timeOfFirstWeighedTransaction == null)
            {
                perHour.timeOfFirstWeighedTransaction = OffsetDateTime.now();
            }
            perHour.timeOfLastWeighedTransaction = OffsetDateTime.now();
            processScaleMeasurement(pmu, timeToHour, bonusStructure, packingSession, farm, staffCount);
        }
    }

    /*
        Waste Measurement
     */
    protected void processWasteMeasurement(PackingMeasurementUnit pmu,
                                           OffsetDateTime timeToHour
    )
    {
        // Waste only adds count and kilograms, to the session and to the hour bucket. No EKW,
        // bonus or box figures change.
        totalWasteCount += pmu.getCount();
        totalWasteWeight += pmu.getKgs();

        J childPerHourEntry = getPerHourTotals()
                .get(timeToHour);
        childPerHourEntry.totalWasteCount += pmu.getCount();
        childPerHourEntry.totalWasteWeight += pmu.getKgs();
    }

    /*
        Scale Measurement
     */
    protected void processScaleMeasurement(PackingMeasurementUnit pmu,
                                           OffsetDateTime timeToHour,
                                           PackingSessionBonusStructureDTO bonusStructure,
                                           PackingSession<?> packingSession,
                                           Farm<?> farm,
                                           int staffCount
    )
    {
        // The pack instruction, found on the farm by the unit's file number, supplies the unit
        // weight, units per box and units per pallet used below.
        PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());
        J currentHourEntryStationResults = getPerHourTotals().get(timeToHour);
        totalWeighedCount += pmu.getCount();
        totalWeighedWeight += pmu.getKgs();

        // For scale readings EKW is computed from the raw count, not from count times units per
        // box as in the barcode path.
        double calculatedTotalCountEKW = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());

        //set the bonus
        weighedBonusEkw += pmu.getBonusEkw();
        weighedBonusCents += pmu.getBonusCents();
        weighedEkwCount += calculatedTotalCountEKW;
        // The equivalent is recomputed from the running EKW total rather than added, so it always
        // reflects everything accumulated so far.
        weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, weighedEkwCount);
        weighedUnits += pmu.getCount();
        // Boxes and pallets are fractional: 30 units at 12 per box and 240 per pallet add 2.5
        // boxes and 0.125 pallets.
        weighedBoxes += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerBox();
        weighedPallets += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerPallet();

        int lockouts = 0;
        if (pmu.getLockouts() > 0)
        {
            // Read before locks is overwritten, so the difference is taken against the previous
            // unit's figure.
            int previousLockoutValue = getLocks();
            lockouts = pmu.getLockouts() - previousLockoutValue;
        }
        // Overwritten rather than added, so locks holds the latest lockout figure reported by a
        // unit.
        locks = pmu.getLockouts();

        // The hour bucket gets the same increments, and its equivalent is recomputed from its own
        // running EKW count.
        currentHourEntryStationResults.totalWeighedCount += pmu.getCount();
        currentHourEntryStationResults.totalWeighedWeight += pmu.getKgs();
        currentHourEntryStationResults.weighedBonusEkw += pmu.getBonusEkw();
        currentHourEntryStationResults.weighedBonusCents += pmu.getBonusCents();
        currentHourEntryStationResults.weighedEkwCount += calculatedTotalCountEKW;
        currentHourEntryStationResults.weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, currentHourEntryStationResults.weighedEkwCount);
        currentHourEntryStationResults.weighedUnits += pmu.getCount();
        currentHourEntryStationResults.weighedBoxes += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerBox();
        currentHourEntryStationResults.weighedPallets += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerPallet();
    }

    /*
    Barcode Measurement
     */
    protected void processBarcodeMeasurement(PackingMeasurementUnit pmu,
                                             OffsetDateTime timeToHour,
                                             PackingSessionBonusStructureDTO bonusStructure,
                                             PackingSession<?> packingSession,
                                             Farm<?> farm,
                                             int staffCount
    )
    {
        PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());
        J currentHourEntryStationResults = getPerHourTotals().get(timeToHour);
        // For scans the unit's count is treated as boxes and multiplied into fruit units: 4 boxes
        // at 12 per box give 48 units.
        int scannedBoxesForThisScan = pmu.getCount();
        int fruitUnits = pmu.getCount() * packInstruction.getUnitsPerBox();

        totalScannedCount += pmu.getCount();
        totalScannedWeight += pmu.getKgs();

        scannedUnits += (fruitUnits);
        scannedBoxes += (double) (scannedBoxesForThisScan);
        // Pallets come from fruit units: 48 units on a 240-unit pallet add 0.2.
        scannedPallets += (fruitUnits / 1.0) / packInstruction.getUnitsPerPallet();

        // Barcode EKW is based on fruit units, not on scanned boxes.
        double calculateTotalCountEkw = calculateTotalCountEkw(bonusStructure, fruitUnits, packInstruction.getUnitWeight());

        scannedEkwCount += calculateTotalCountEkw;
        // Recomputed from the running scanned EKW total, as on the scale path.
        scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, scannedEkwCount);

        scannedBonusEkw += pmu.getBonusEkw();
        scannedBonusCents += pmu.getBonusCents();

        // The hour bucket mirrors every overall increment above.
        currentHourEntryStationResults.totalScannedCount += pmu.getCount();
        currentHourEntryStationResults.totalScannedWeight += pmu.getKgs();
        currentHourEntryStationResults.scannedBonusEkw += pmu.getBonusEkw();
        currentHourEntryStationResults.scannedBonusCents += pmu.getBonusCents();
        currentHourEntryStationResults.scannedEkwCount += calculateTotalCountEkw;
        currentHourEntryStationResults.scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, currentHourEntryStationResults.scannedEkwCount);

        currentHourEntryStationResults.scannedUnits += (fruitUnits);
        currentHourEntryStationResults.scannedBoxes += (double) (scannedBoxesForThisScan);
        currentHourEntryStationResults.scannedPallets += (fruitUnits / 1.0) / packInstruction.getUnitsPerPallet();
    }

    /**
     * Chooses the target from two flags. If the target accumulates per staff, the per-staff
     * calculation uses the station's timesheet staff count. If it does not accumulate, a single
     * station target is used. Pay-per-unit mode sets zero.
     */
    public void configureStationTarget(PackingSessionBonusStructureDTO bonusStructure, Station<?> station)
    {
        int staffCountAtStationByTimesheets = station.getStaffCountAtStation();
        if (!bonusStructure.getPayPerInstructionUnit() && !bonusStructure.getTargetDoesNotAccumulatePerStaff())
        {
            target = calculateStationTargetPerStaffKg(bonusStructure, staffCountAtStationByTimesheets);
        } else if (!bonusStructure.getPayPerInstructionUnit() && bonusStructure.getTargetDoesNotAccumulatePerStaff())
        {
            target = calculateStationTargetKg(bonusStructure);
        } else if (bonusStructure.getPayPerInstructionUnit())
        {
            // A zero target matches the bonus methods, which skip target subtraction in
            // pay-per-unit mode.
            target = 0.0;
        } else
        {
            target = calculateStationTargetKg(bonusStructure);
        }
    }
}
