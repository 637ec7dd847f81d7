/*
 * Records one packing measurement unit from the server message on a staff member's timesheet for a
 * station in a packing session, then saves that timesheet. perform resolves the enterprise, then
 * the "GraderSystem" system and its identity token, and hands them to processMeasurementUnit. That
 * method loads the farm, the packing session, the station and the staff member. processTimesheet
 * then picks the member's timesheet and files the unit as a waste, scale or barcode result, using
 * the intake variants when the station is flagged intake. The staff number is kept in the action's
 * own state and can be filled from the message data, and every lookup failure ends the returned
 * Uni as a failure rather than a thrown exception.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.client.utils.PackInstructionResolver;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * Adds a measurement unit result to the staff station totals for the selected staff
 * member.
 */
@StaffActionable(StaffAction.AddMeasurementUnitToStaffStationAction)
@Log4j2
public class AddMeasurementUnitToStaffStationAction extends DefaultStaffAction<AddMeasurementUnitToStaffStationAction> {

    /**
     * Each stage is nested inside the previous one, so the last lambda can see the enterprise, the
     * system and the identity token together; the system and the token are looked up with the same
     * "GraderSystem" name and enterprise.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws Exception {
        log.trace("\ud83d\udccb Processing measurement unit to staff station action");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(
                                session,
                                "GraderSystem",
                                enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(
                                        session,
                                        "GraderSystem",
                                        enterprise)
                                .chain(identityToken -> processMeasurementUnit(
                                        session,
                                        serverMessage,
                                        system,
                                        identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Any exception thrown synchronously by perform is turned into a failed Uni, so callers of
        // the reactive entry point only ever see failure through the returned Uni.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Uni<Void> processMeasurementUnit(Mutiny.Session session,
                                             UWEServerMessage serverMessage,
                                             ISystems<?, ?> system,
                                             UUID... identityToken) {
        // The farm is loaded first because later steps need it to resolve pack instructions and to
        // save the timesheet.
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    farm.getPackingShed(serverMessage.getPackshedId());
                    return packingSessionService.getSession(session, serverMessage.getPackingSessionId())
                            .chain(packingSession -> {
                                // The station number is read through toString, so a stored 3 or
                                // "3" both give 3; a missing key or a non-numeric value throws
                                // inside the chain lambda, which Mutiny turns into a failed Uni.
                                Integer stationNumber = Integer.valueOf(serverMessage.getData().get("stationNumber").toString());
                                // Jackson's convertValue maps the nested "packingMeasurementUnit"
                                // data (typically a map) onto a PackingMeasurementUnit without a
                                // string round trip.
                                PackingMeasurementUnit pmu = IJsonRepresentation.getObjectMapper().convertValue(serverMessage.getData().get("packingMeasurementUnit"), new TypeReference<PackingMeasurementUnit>() {
                                });
                                Station<?> station = packingSession.getStation(stationNumber);
                                // An unknown station number fails the whole action with
                                // IllegalStateException before any staff or timesheet lookup.
                                if (station == null) {
                                    log.error("\u274c Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find station. Number: " + stationNumber));
                                }

                                // A staff number already held by the action wins; the message's
                                // "staffNumber" is used only when none is set, and if neither
                                // exists getStaff is called with null.
                                if (getStaffMemberNumber() == null && serverMessage.getData().containsKey("staffNumber")) {
                                    setStaffMemberNumber(Integer.valueOf(serverMessage.getData().get("staffNumber").toString()));
                                }

                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                return staffService.getStaff(session, getStaffMemberNumber())
                                        .chain(packingStaff -> {
                                            // A missing staff member fails the action, so no
                                            // timesheet is read or written.
                                            if (packingStaff == null) {
                                                log.error("\u274c PackingStaff not found for number: {}", getStaffMemberNumber());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find packingStaff. Number: " + getStaffMemberNumber()));
                                            }
                                            return processTimesheet(session, farm, packingStaff, station, packingSession, pmu, system, identityToken);
                                        });
                            });
                });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Uni<Void> processTimesheet(Mutiny.Session session,
                                       Farm<?> farm,
                                       PackingStaff packingStaff,
                                       Station<?> station,
                                       PackingSession<?> packingSession,
                                       PackingMeasurementUnit pmu,
                                       ISystems<?, ?> system,
                                       UUID... identityToken) {
        // Timesheets are narrowed by packing session id, staff number, station number and the
        // unit's created date, so the unit lands on the sheet covering when it was measured.
        return timesheetService.getStaffTimeSheets(
                        session,
                        packingSession.getId(),
                        getStaffMemberNumber(),
                        station.getStationNumber(),
                        pmu.getCreatedDate())
                .chain(staffTimeSheets -> {
                    // With no matching timesheet the action completes successfully and writes
                    // nothing; only a warning is logged.
                    if (staffTimeSheets.isEmpty()) {
                        log.warn("\u26a0\ufe0f Received a timesheet but the timesheet isn't there");
                        return Uni.<Void>createFrom().voidItem();
                    }

                    // Of the returned sheets, the first whose staff number equals the action's is
                    // used; if none matches, the RuntimeException thrown inside the lambda becomes
                    // a failed Uni.
                    PackingStaffTimesheet staffTimeSheet = staffTimeSheets.stream()
                            .filter(a -> a.getStaffMemberNumber().equals(getStaffMemberNumber()))
                            .findFirst()
                            .orElseThrow(() -> new RuntimeException("Cannot find timesheet for staff member: "+getStaffMemberNumber()));
                    Totals<?> totalsType=null;
                    // The barcode flag is checked first, so a unit marked both barcode and waste
                    // is filed as barcode; only non-barcode units are split into waste or scale.
                    if(!pmu.isBarcode())
                    {
                        if(pmu.isWaste())
                        {
                            log.debug("Processing waste measurement unit");
                            // The waste path resolves no pack instruction and copies no bonus
                            // values onto the unit; it only sets the session's bonus structure on
                            // the waste result and adds the unit.
                            totalsType = new WasteTotalsType().setBonusStructure(packingSession.getBonusStructure()).setUnitCount(pmu.getCount()).setUnitWeighedKg(pmu.getKgs());

                            staffTimeSheet.getWasteResult().setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getWasteResult().addMeasurementUnit(pmu);
                        }
                        else
                        {
                            log.debug("Processing scale measurement unit");
                            PackInstruction packInstruction;
                            try {
                                // The pack instruction is found on the farm from the unit's file
                                // number and weight; an IllegalStateException skips this unit and
                                // completes without saving, while any other exception fails the
                                // action.
                                packInstruction = PackInstructionResolver.resolve(farm, pmu.getPackInstructionFileNumber(), pmu.getKgs());
                            } catch (IllegalStateException ex) {
                                log.warn("\u26a0\ufe0f Skipping staff scale measurement unit: {}", ex.getMessage());
                                return Uni.createFrom().voidItem();
                            }

                            // The totals are computed from the pack instruction, the session's
                            // bonus structure, the unit count and the weighed kilograms.
                            totalsType = new ScaleTotalsType().setPackInstruction(packInstruction).setBonusStructure(packingSession.getBonusStructure())
                                    .setUnitCount(pmu.getCount())
                                    .setUnitWeighedKg(pmu.getKgs());

                            // The computed bonus values are copied onto the unit before it is
                            // added, so the stored unit carries its own bonus figures.
                            pmu.setBonusEkw(totalsType.getBonusEkw());
                            pmu.setBonusCents(totalsType.getBonusCents());
                            // When a station is an intake station, record intake scale results
                            if (station.isIntake()) {
                                staffTimeSheet.getIntakeScaleResult(packInstruction).setPackInstruction(packInstruction);
                                staffTimeSheet.getIntakeScaleResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                                staffTimeSheet.getIntakeScaleResult(packInstruction).addMeasurementUnit(pmu);
                            } else {
                                staffTimeSheet.getScaleResult(packInstruction).setPackInstruction(packInstruction);
                                staffTimeSheet.getScaleResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                                staffTimeSheet.getScaleResult(packInstruction).addMeasurementUnit(pmu);
                            }
                        }
                    }
                    else
                    {
                        // When a station is an intake station, record intake barcode results
                        log.debug("Processing barcode measurement unit (supports Intake when station is flagged intake)");
                        PackInstruction packInstruction;
                        try {
                            // Barcode units resolve their pack instruction the same way as scale
                            // units, and a resolution failure likewise skips the unit without
                            // saving.
                            packInstruction = PackInstructionResolver.resolve(farm, pmu.getPackInstructionFileNumber(), pmu.getKgs());
                        } catch (IllegalStateException ex) {
                            log.warn("\u26a0\ufe0f Skipping staff barcode measurement unit: {}", ex.getMessage());
                            return Uni.createFrom().voidItem();
                        }

                        totalsType = new BarcodeTotalsType().setPackInstruction(packInstruction).setBonusStructure(packingSession.getBonusStructure())
                                .setUnitCount(pmu.getCount())
                                .setUnitWeighedKg(pmu.getKgs());

                        // As on the scale path, the bonus values are copied onto the unit before
                        // it is added to a result.
                        pmu.setBonusEkw(totalsType.getBonusEkw());
                        pmu.setBonusCents(totalsType.getBonusCents());
                        // Intake stations file barcode units under the intake barcode result for
                        // this pack instruction, and other stations under the ordinary barcode
                        // result.
                        if (station.isIntake()) {
                            staffTimeSheet.getIntakeBarcodeResult(packInstruction).setPackInstruction(packInstruction);
                            staffTimeSheet.getIntakeBarcodeResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getIntakeBarcodeResult(packInstruction).addMeasurementUnit(pmu);
                        } else {
                            staffTimeSheet.getBarcodeResult(packInstruction).setPackInstruction(packInstruction);
                            staffTimeSheet.getBarcodeResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getBarcodeResult(packInstruction).addMeasurementUnit(pmu);
                        }
                    }
                    // The whole timesheet is saved with null in the seventh argument; the failure
                    // hook only logs, so a save error still fails the returned Uni.
                    return timesheetService.updateTimesheet(session, farm, packingStaff, station, packingSession, staffTimeSheet, null, system, identityToken)
                            .onItem().invoke(() -> log.debug("\u2705 Updated timesheet for staff: {}, station: {}",
                                    packingStaff.getStaffId(),
                                    station.getStationNumber()))
                            .onFailure().invoke(err -> log.error("\u274c Failed to update timesheet", err))
                            .replaceWithVoid();
                });
    }
}
