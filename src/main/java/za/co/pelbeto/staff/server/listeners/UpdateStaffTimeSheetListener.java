/*
 * Handles an event-bus request to update a staff timesheet. The handler opens a session through
 * SessionUtils and passes it with the message body to consume, then replies "success" or fails the
 * message with code 500. consume checks the payload step by step: timesheet ID, farm, packing
 * shed, packing session, staff identifier, then the timesheet itself. It fails the returned Uni at
 * the first missing or malformed piece. When all of them resolve, it writes the timesheet's staff
 * and station numbers into the message data and sends a StaffIdentifiableAction tagged
 * UpdateTimesheet through the injected publisher.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

@Log4j2
public class UpdateStaffTimeSheetListener extends DefaultStaffListener {

    /**
     * Publisher bound under the name "StaffUpdate"; consume hands it each update that passes every
     * check.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    /**
     * Registered on the "UpdateTimesheetRequestListener" address. Every outcome answers the
     * sender: a completed item replies "success", and any failure from consume, validation errors
     * included, fails the message with code 500 and the exception text appended to the listener
     * name. Because invoke does not recover, the failure still propagates through the returned
     * Uni.
     */
    @VertxEventDefinition(
            value = "UpdateTimesheetRequestListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "update-staff-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleUpdateTimesheetRequestListener(Message<UWEServerMessage> message) {
        log.info("\ud83d\udd14 Update timesheet request event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Item1 of the tuple supplied by withActivityMaster is the reactive session that every
        // lookup in consume uses.
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("\ud83c\udfdb\ufe0f Processing update timesheet request with session: {}", tuple.getItem1().hashCode());

                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process update timesheet request event", err);
                    message.fail(500, "UpdateTimesheetRequestListener - " + err.getMessage());
                });
    }

    /**
     * Each stage runs only after the previous Uni yields a non-null value, and any failure skips
     * all later stages down to the final logging hooks.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udccb Processing update timesheet for farm ID: {}", message.getFarmId());

        // Safely extract values from message
        UUID timesheetId;
        try {
            // A missing key becomes the text "null" through String.valueOf, which UUID.fromString
            // rejects. Absent and malformed IDs therefore both end as the same
            // IllegalArgumentException failure, before any database work starts.
            timesheetId = UUID.fromString(String.valueOf(message.getData().get("timeSheetId")));
        } catch (Exception e) {
            log.error("\u274c Invalid timesheet ID in message data: {}", message.getData().get("timeSheetId"), e);
            return Uni.createFrom().failure(new IllegalArgumentException("Invalid timesheet ID"));
        }

        // Each identifier stays null when its key is absent; the branches below use those nulls to
        // choose how the staff number is resolved.
        String rawStaffNumber = message.getData().get("staffNumber") != null ? String.valueOf(message.getData().get("staffNumber")) : null;

        String rawStaffId = message.getData().get("staffId") != null ? String.valueOf(message.getData().get("staffId")) : null;

        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }

                    // The shed is looked up on the farm by the message's packshed ID, and it is
                    // only checked for existence.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("\u274c Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Packing shed not found"));
                    }

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                if (packingSession == null) {
                                    log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                }

                                // Resolve the staff number (integer) to use for timesheet lookup
                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                Uni<Integer> staffNumberUni;

                                // A numeric staffNumber takes precedence even when staffId is also
                                // present; for example "42" resolves straight to 42 with no
                                // lookup.
                                if (rawStaffNumber != null) {
                                    try {
                                        Integer parsed = Integer.valueOf(rawStaffNumber);
                                        staffNumberUni = Uni.createFrom().item(parsed);
                                    } catch (NumberFormatException nfe) {
                                        // staffNumber was provided but isn't numeric — fallback to staffId lookup if present
                                        if (rawStaffId != null) {
                                            // For a non-numeric staffNumber such as "A7", the
                                            // staffId UUID is resolved to a staff record, and that
                                            // record's getStaffId value becomes the number. A null
                                            // record fails the chain.
                                            staffNumberUni = staffService.getStaff(session, UUID.fromString(rawStaffId))
                                                    .onItem().ifNull().failWith(new IllegalArgumentException("Staff not found for staffId"))
                                                    .map(PackingStaff::getStaffId);
                                        } else {
                                            log.error("\u274c Invalid staffNumber provided and no staffId to fall back on: {}", rawStaffNumber, nfe);
                                            return Uni.createFrom().failure(new IllegalArgumentException("Invalid staffNumber"));
                                        }
                                    }
                                } else if (rawStaffId != null) {
                                    // staffId present only -> resolve to staff number
                                    try {
                                        // The try catches a malformed UUID thrown synchronously by
                                        // fromString. Failures emitted later by the returned Uni
                                        // are not caught here and travel down the chain instead.
                                        staffNumberUni = staffService.getStaff(session, UUID.fromString(rawStaffId))
                                                .onItem().ifNull().failWith(new IllegalArgumentException("Staff not found for staffId"))
                                                .map(PackingStaff::getStaffId);
                                    } catch (Exception e) {
                                        log.error("\u274c Invalid staffId UUID provided: {}", rawStaffId, e);
                                        return Uni.createFrom().failure(new IllegalArgumentException("Invalid staffId"));
                                    }
                                } else {
                                    log.error("\u274c No staffNumber or staffId provided in message data");
                                    return Uni.createFrom().failure(new IllegalArgumentException("Missing staff identifier"));
                                }

                                IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);

                                // The timesheet must match the packing session ID, the resolved
                                // staff number and the timesheet ID together, so a timesheet from
                                // another session or staff member comes back null and fails.
                                return staffNumberUni.chain(resolvedStaffNumber ->
                                        staffTimesheetService.getStaffTimeSheet(session, packingSession.getId(), resolvedStaffNumber, timesheetId)
                                                .chain(sessionTimeSheet -> {
                                                    if (sessionTimeSheet == null) {
                                                        log.error("\u274c Staff timesheet not found for ID: {} and staff number: {}", timesheetId, resolvedStaffNumber);
                                                        return Uni.createFrom().failure(new IllegalStateException("Staff timesheet not found"));
                                                    }

                                                    // Add staff number and station number to message data for downstream processing
                                                    message.getData().put("staffNumber", sessionTimeSheet.getStaffMemberNumber());
                                                    // These writes replace any staffNumber the sender
                                                    // supplied with the timesheet's own value. They
                                                    // happen before the action is built from the
                                                    // message.
                                                    message.getData().put("stationNumber", sessionTimeSheet.getStationNumber());

                                                    return staffService.getStaff(session, sessionTimeSheet.getStaffMemberNumber())
                                                            .chain(packingStaff -> {
                                                                // A missing staff record is only logged and the
                                                                // update is still published; the fetched record is
                                                                // not used otherwise.
                                                                if (packingStaff == null) {
                                                                    log.warn("\u26a0\ufe0f Staff not found for number: {}", sessionTimeSheet.getStaffMemberNumber());
                                                                }

                                                                StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction(message);
                                                                staffAction.setStaffAction(StaffAction.UpdateTimesheet);

                                                                log.info("\ud83d\udce4 Publishing update timesheet for staff number: {} and timesheet ID: {}", sessionTimeSheet.getStaffMemberNumber(), timesheetId);
                                                                // The chain completes with a void item right after
                                                                // send is called, so the outcome of downstream
                                                                // handling never reaches this Uni or the reply.
                                                                staffUpdatePublisher.send(staffAction);

                                                                return Uni.createFrom().voidItem();
                                                            });
                                                })
                                );
                            });
                })
                .onItem().invoke(() -> log.trace("\u2705 Successfully processed update timesheet"))
                .onFailure().invoke(err -> log.error("\u274c Error processing update timesheet", err));
    }
}
