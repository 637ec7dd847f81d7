/*
 * Keeps one staff member's totals as a StationResults, holding a staff number and names with
 * chained setters. It overrides scale and barcode processing with the same overall and per-hour
 * accumulation as SessionTotals, with buckets typed as StaffResults. It repeats the station-target
 * choice. It recalculates weighed and scanned bonuses from the full accumulated totals by building
 * a synthetic measurement and replacing the stored bonus values with its result.
 */
package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class StaffResults
        extends StationResults<StaffResults>
{

    /**
     * Plain identification values with no checks; each setter returns this.
     */
    private Integer staffNumber;
    private String staffLastName;
    private String staffFirstName;



    @Override
    protected void processScaleMeasurement(PackingMeasurementUnit pmu,
                                           OffsetDateTime timeToHour,
                                           PackingSessionBonusStructureDTO bonusStructure,
                                           PackingSession<?> packingSession,
                                           Farm<?> farm,
                                           int staffCount
    )
    {
        // Pack sizes and unit weight for this reading come from the farm's pack instruction,
        // looked up by file number.
        PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());

        // The hour entry must already be stored under timeToHour; if it is missing, the map
        // returns null.
        StaffResults currentHourEntryStationResults = getPerHourTotals().get(timeToHour);

        totalWeighedCount += pmu.getCount();
        totalWeighedWeight += pmu.getKgs();

        // Scale EKW uses the raw count and the instruction's unit weight.
        double calculatedTotalCountEKW = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());

        //set the bonus
        weighedBonusEkw += pmu.getBonusEkw();
        weighedBonusCents += pmu.getBonusCents();
        weighedEkwCount += calculatedTotalCountEKW;
        // Recomputed from the whole running EKW count, not added.
        weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, weighedEkwCount);
        weighedUnits += pmu.getCount();
        // 30 units at 12 per box add 2.5 boxes.
        weighedBoxes += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerBox();
        weighedPallets += (pmu.getCount() / 1.0) / packInstruction.getUnitsPerPallet();

        int lockouts = 0;
        if (pmu.getLockouts() > 0)
        {
            // Taken before locks is replaced by the unit's figure.
            int previousLockoutValue = getLocks();
            lockouts = pmu.getLockouts() - previousLockoutValue;
        }
        // Holds the latest reported lockout figure, not a sum.
        locks = pmu.getLockouts();

        // The same increments go to this staff member's hour bucket.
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

    /*************************
     *     Measurements
     *************************/

    @Override
    protected void processBarcodeMeasurement(PackingMeasurementUnit pmu,
                                             OffsetDateTime timeToHour,
                                             PackingSessionBonusStructureDTO bonusStructure,
                                             PackingSession<?> packingSession,
                                             Farm<?> farm,
                                             int staffCount
    )
    {
        PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());

        StaffResults currentHourEntryStationResults = getPerHourTotals().get(timeToHour);

        int scannedBoxesForThisScan = pmu.getCount();
        // Scanned count is boxes; 4 boxes at 12 per box make 48 fruit units.
        int fruitUnits = pmu.getCount() * packInstruction.getUnitsPerBox();

        totalScannedCount += pmu.getCount();
        totalScannedWeight += pmu.getKgs();

        scannedUnits += (fruitUnits);
        scannedBoxes += (double) (scannedBoxesForThisScan);
        // 48 fruit units on a 240-unit pallet add 0.2 pallets.
        scannedPallets += (fruitUnits / 1.0) / packInstruction.getUnitsPerPallet();

        // Barcode EKW is computed from fruit units rather than boxes.
        double calculateTotalCountEkw = calculateTotalCountEkw(bonusStructure, fruitUnits, packInstruction.getUnitWeight());

        scannedEkwCount += calculateTotalCountEkw;
        // The equivalent follows the full scanned EKW total.
        scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, scannedEkwCount);

        scannedBonusEkw += pmu.getBonusEkw();
        scannedBonusCents += pmu.getBonusCents();

        //per-hour totals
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

    public Integer getStaffNumber() {
        return staffNumber;
    }

    public StaffResults setStaffNumber(Integer staffNumber) {
        this.staffNumber = staffNumber;
        return this;
    }

    public String getStaffLastName() {
        return staffLastName;
    }

    public StaffResults setStaffLastName(String staffLastName) {
        this.staffLastName = staffLastName;
        return this;
    }

    public String getStaffFirstName() {
        return staffFirstName;
    }

    public StaffResults setStaffFirstName(String staffFirstName) {
        this.staffFirstName = staffFirstName;
        return this;
    }

    @Override
    public void configureStationTarget(PackingSessionBonusStructureDTO bonusStructure, Station<?> station)
    {
        // The staff count comes from the station's timesheets and only matters for the per-staff
        // target.
        int staffCountAtStationByTimesheets = station.getStaffCountAtStation();
        if (!bonusStructure.getPayPerInstructionUnit() && !bonusStructure.getTargetDoesNotAccumulatePerStaff())
        {
            target = calculateStationTargetPerStaffKg(bonusStructure, staffCountAtStationByTimesheets);
        } else if (!bonusStructure.getPayPerInstructionUnit() && bonusStructure.getTargetDoesNotAccumulatePerStaff())
        {
            target = calculateStationTargetKg(bonusStructure);
        } else if (bonusStructure.getPayPerInstructionUnit())
        {
            // Pay-per-unit mode leaves no target, so all output counts toward the bonus.
            target = 0.0;
        } else
        {
            target = calculateStationTargetKg(bonusStructure);
        }
    }


    /**
     * Builds a synthetic scale measurement from this staff member's whole weighed count and weight
     * and the staff involved in scale work. It runs the measurement through calculateBonusEKW with
     * 0.0 as the third argument and then derives cents. The results replace the weighed bonus
     * totals, discarding the per-unit sums added during processing. It always returns true.
     */
    @Override
    protected boolean updateBonusEkwAndCentsScale(PackingSessionBonusStructureDTO bonusStructure) {
        //recalculate the bonus from the full weighed totals

        PackingMeasurementUnit measurement = new PackingMeasurementUnit();
        // A new random id and a generated-by label mark the measurement as a recalculation rather
        // than a real reading.
        measurement.setId(UUID.randomUUID());
        measurement.setGeneratedByString("Session Target Update Recalculation");
        measurement.setCreatedDate(OffsetDateTime.now());
        // Copied into a new list so the measurement holds its own collection.
        measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(false)));
        measurement.setStaffCountAtStation(getStaffCount(false));
        measurement.setBarcode(false);

        measurement.setCount(getTotalWeighedCount());
        measurement.setKgs(getTotalWeighedWeight());

        double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0.0);
        // The EKW result is stored on the measurement before that measurement is passed to
        // getBonusCents.
        measurement.setBonusEkw(newBonusEkw);
        measurement.setBonusCents(getBonusCents(bonusStructure, measurement, null));

        // Setters overwrite the running totals instead of adding to them.
        setWeighedBonusCents(measurement.getBonusCents());
        setWeighedBonusEkw(measurement.getBonusEkw());

        return true;
    }

    /**
     * The barcode counterpart: it uses the staff involved in scanning and the scanned totals, and
     * overwrites the scanned bonus cents and EKW. It always returns true.
     */
    @Override
    protected boolean updateBonusEkwAndCentsBarcode(PackingSessionBonusStructureDTO bonusStructure) {
        //recalculate the bonus from the full scanned totals

        PackingMeasurementUnit measurement = new PackingMeasurementUnit();
        measurement.setId(UUID.randomUUID());
        measurement.setGeneratedByString("Session Target Update Recalculation");
        measurement.setCreatedDate(OffsetDateTime.now());
        measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(true)));
        measurement.setStaffCountAtStation(getStaffCount(true));
        measurement.setBarcode(true);
        // The count is the sum of the scanned units' raw counts, which the barcode path treats as
        // boxes, not fruit units.
        measurement.setCount(getTotalScannedCount());
        measurement.setKgs(getTotalScannedWeight());

        double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0.0);
        measurement.setBonusEkw(newBonusEkw);
        measurement.setBonusCents(getBonusCents(bonusStructure, measurement, null));

        setScannedBonusCents(measurement.getBonusCents());
        setScannedBonusEkw(measurement.getBonusEkw());

        return true;
    }
}
