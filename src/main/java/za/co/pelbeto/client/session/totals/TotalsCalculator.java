/*
 * Computes bonus EKW and bonus cents for weighed and barcode-scanned packing, writing each result
 * onto the measurement unit it was computed for and also returning it. getBonusEKW picks the
 * weighed or scanned running EKW equivalent as the station total and hands it to
 * calculateBonusEKW. getBonusCents then prices the unit's stored bonus EKW, so it needs a bonus
 * EKW to be set first. After the inherited deduct, updateBonusEkwAndCents rebuilds the
 * session-wide weighed and scanned bonus figures from synthetic measurement units that summarize
 * the current totals.
 */
package za.co.pelbeto.client.session.totals;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class TotalsCalculator<J extends TotalsCalculator<J>> extends TotalsType<J>
{
    /**
     * Time from the first weighed transaction to the first scanned one; it is negative when
     * scanning came first and zero when either time is missing.
     */
    public Duration getWeighedToScanOffset()
    {
        if (timeOfFirstWeighedTransaction != null && timeOfFirstScannedTransaction != null)
        {
            return Duration.between(timeOfFirstWeighedTransaction, timeOfFirstScannedTransaction);
        }
        return Duration.of(0, ChronoUnit.SECONDS);
    }

    public double getBonusEKW(boolean barcode, PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, PackInstruction packInstruction, int staffCount)
    {
        double calculatedBonusEKW = 0;

        double targetCalculated = bonusStructure.getStaffEarnIndividually() ? target * staffCount : target;
        if (!barcode)
        {
            calculatedBonusEKW = calculateBonusEKW(bonusStructure, measurementUnit, weighedEkwEquivalent);
        }
        else
        {
            calculatedBonusEKW = calculateBonusEKW(bonusStructure, measurementUnit, scannedEkwEquivalent);
        }
        // calculateBonusEKW leaves the unit untouched when the station is at or below target, so
        // this set makes sure a zero result is recorded as well.
        measurementUnit.setBonusEkw(calculatedBonusEKW);
        return calculatedBonusEKW;
    }

    /*Calculates the cents that a person will be scored if he reaches a total.*/
    public double getBonusCents(PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, PackInstruction packInstruction)
    {
        // packInstruction is read only in the per-instruction-unit branch, so a null instruction
        // is accepted when that mode is off.
        double cents = 0;
        if (bonusStructure.getPayPerInstructionUnit())
        {

            if (bonusStructure.getPayPerToken())
            {

                // Tokens are bonus EKW divided by the token rating: 6 EKW at rating 2 is 3 tokens,
                // times 50 cents gives 150, and the recorded rate is 50 / 2 = 25 cents per EKW.
                double tokensEarned = (measurementUnit.getBonusEkw() / packInstruction.getTokenRating());

                cents = tokensEarned * packInstruction.getCentsBonusPerStaffMember();

                double packingDifficulty = 1.0 / packInstruction.getTokenRating();

                measurementUnit.setCentsPerEkw(packingDifficulty * packInstruction.getCentsBonusPerStaffMember());


            }
            else
            {

                cents = measurementUnit.getBonusEkw() * packInstruction.getCentsBonusPerStaffMember();

                measurementUnit.setCentsPerEkw(packInstruction.getCentsBonusPerStaffMember());

            }

        }
        else
        {
            cents = measurementUnit.getBonusEkw() * bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter();

            measurementUnit.setCentsPerEkw(bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter());

        }
        measurementUnit.setBonusCents(cents);

        return cents;
    }

    /*Converts a unit count and unit weight into an EKW count.*/
    public double calculateTotalCountEkw(PackingSessionBonusStructureDTO bonusStructure, int totalCount, double piWeight)
    {
        // For example, 200 units at 2.25 kg with target-reach 4.5 gives 450 / 4.5 = 100.
        return totalCount * piWeight / 1 / bonusStructure.getTargetReachEKW();
    }

    public double calculateTotalEquivalentEkw(PackingSessionBonusStructureDTO bonusStructure, double totalCountEkw)
    {
        // Inverse of calculateTotalCountEkw: 100 EKW at target-reach 4.5 gives back 450.
        return totalCountEkw * bonusStructure.getTargetReachEKW();
    }

    public double calculateStationTargetKg(PackingSessionBonusStructureDTO bonusStructure)
    {
        // Zero when paying per instruction unit; otherwise, for example, 100 units of target-reach
        // 4.5 gives 450.
        double targetKg = -1;
        if (bonusStructure.getPayPerInstructionUnit())
        {
            targetKg = 0;
        }
        else
        {
            targetKg = bonusStructure.getNumberOfUnitsOfTargetReachEKW() * bonusStructure.getTargetReachEKW();
        }
        return targetKg;
    }

    public double calculateStationTargetPerStaffKg(PackingSessionBonusStructureDTO bonusStructure, int totalStaffAtStation)
    {
        // Zero staff counts as one, so the target is never scaled to zero. The target is
        // multiplied only when the whole station must reach its total: 450 for 3 staff gives 1350.
        double targetKg = calculateStationTargetKg(bonusStructure);
        if (totalStaffAtStation == 0)
        {
            totalStaffAtStation = 1;
        }
        if (bonusStructure.getStationTotalTargetMustBeReached())
        {
            targetKg = targetKg * totalStaffAtStation;
        }
        return targetKg;
    }

    public double calculateBonusEKW(PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, double stationTotalKgEkwEquivalent)
    {
        // Both non-per-instruction branches take getTarget(), and per-instruction pay leaves the
        // target at zero. The excess is the station total plus this unit's EKW count scaled by
        // target-reach, minus the target: 400 + 20 × 4.5 − 450 = 40, which gives 40 / 4.5 ≈ 8.89
        // EKW. At or below zero it returns 0 without writing to the unit.
        double targetKg = 0;

        if (!bonusStructure.getPayPerInstructionUnit() && !bonusStructure.getStaffEarnIndividually())
        {

            targetKg = getTarget();
        }
        else if (!bonusStructure.getPayPerInstructionUnit() && bonusStructure.getStaffEarnIndividually())
        {
            targetKg = getTarget();

        }

        double stationAfterPackingEarnedKg = stationTotalKgEkwEquivalent + (measurementUnit.getEkwCount() * bonusStructure.getTargetReachEKW()) - targetKg;
        if (stationAfterPackingEarnedKg <= 0)
        {

            return 0.0;
        }
        double stationEkwEarned = stationAfterPackingEarnedKg / 1 / bonusStructure.getTargetReachEKW();
        measurementUnit.setBonusEkw(stationEkwEarned);
        return stationEkwEarned;
    }

    public void updateBonusEkwAndCents(PackingSessionBonusStructureDTO bonusStructure)
    {
        // Paid per instruction unit there is no target, and each unit's bonus is priced by its own
        // pack instruction, so the totals already hold it and there is nothing to recalculate.
        if (bonusStructure.getPayPerInstructionUnit())
        {
            return;
        }
        updateBonusEkwAndCentsScale(bonusStructure);
        updateBonusEkwAndCentsBarcode(bonusStructure);
    }

    protected boolean updateBonusEkwAndCentsScale(PackingSessionBonusStructureDTO bonusStructure)
    {
        // Folds all weighed totals into one synthetic unit and passes a station total of 0,
        // because the unit's own EKW count already holds the whole weighed total. The explicit
        // setBonusEkw records zero when calculateBonusEKW returns without writing. The null pack
        // instruction is reached only outside per-instruction pay, which updateBonusEkwAndCents
        // already filters out.
        PackingMeasurementUnit measurement = new PackingMeasurementUnit();
        measurement.setId(UUID.randomUUID());
        measurement.setGeneratedByString("Session Target Update Recalculation");
        measurement.setCreatedDate(OffsetDateTime.now());
        measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(false)));
        measurement.setStaffCountAtStation(getStaffCount(false));
        measurement.setBarcode(false);
        measurement.setCount(getTotalWeighedCount());
        measurement.setKgs(getTotalWeighedWeight());
        measurement.setEkwCount(getWeighedEkwCount());
        double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0);
        measurement.setBonusEkw(newBonusEkw);
        measurement.setBonusCents(getBonusCents(bonusStructure, measurement, null));

        setWeighedBonusCents(measurement.getBonusCents());
        setWeighedBonusEkw(measurement.getBonusEkw());

        return true;
    }

    protected boolean updateBonusEkwAndCentsBarcode(PackingSessionBonusStructureDTO bonusStructure)
    {
        // Same recalculation as the scale variant, but it uses the scanned totals and staff and
        // stores the results in the scanned bonus fields.
        PackingMeasurementUnit measurement = new PackingMeasurementUnit();
        measurement.setId(UUID.randomUUID());
        measurement.setGeneratedByString("Session Target Update Recalculation");
        measurement.setCreatedDate(OffsetDateTime.now());
        measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(true)));
        measurement.setStaffCountAtStation(getStaffCount(true));
        measurement.setBarcode(true);
        measurement.setCount(getTotalScannedCount());
        measurement.setKgs(getTotalScannedWeight());
        measurement.setEkwCount(getScannedEkwCount());
        double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0);
        measurement.setBonusEkw(newBonusEkw);
        measurement.setBonusCents(getBonusCents(bonusStructure, measurement, null));

        setScannedBonusCents(measurement.getBonusCents());
        setScannedBonusEkw(measurement.getBonusEkw());

        return true;
    }

    @Override
    public void deduct(PackingMeasurementUnit measurementUnit, Farm<?> farm, PackingSession<?> packingSession)
    {
        // The recalculation runs after the inherited deduction, so it reads the totals that call
        // leaves behind, priced with the session's bonus structure.
        super.deduct(measurementUnit, farm, packingSession);
        updateBonusEkwAndCents(packingSession.getBonusStructure());
    }
}
