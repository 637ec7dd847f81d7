/*
 * Handles the ClearAllTimesheetsRequestListener event-bus event by removing every timesheet of one
 * packing session and announcing each removal. The handler opens a session, passes it to consume,
 * then replies "success" or fails the message with code 500. consume resolves the farm, then the
 * packing session, then that session's timesheets, and fails with IllegalStateException when the
 * farm or the packing session comes back null. Removals run one after another, and after each one
 * a RemoveTimesheet staff action carrying the timesheet ID and staff number goes to the
 * StaffUpdate publisher.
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffTimesheetService;

@Log4j2
public class ClearAllTimeSheetsListener extends DefaultStaffListener {
    /**
     * Receives each RemoveTimesheet action built in consume, one send per removed timesheet.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @VertxEventDefinition(value = "ClearAllTimesheetsRequestListener", options = @VertxEventOptions(worker = false, workerPool = "clear-all-timesheets-worker-pool", workerPoolSize = 10))
    public Uni<Void> handleClearAllTimesheetsRequest(Message<UWEServerMessage> message) {

        log.info("🔔 Clear all timesheets request event received");
        // The first item of the tuple is the Mutiny session that consume runs on; the message body
        // is read inside the callback, so it is only read once that session exists.
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName,
                        "GraderSystem", (tuple) -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🏛️ Processing clear all timesheets request with session: {}", tuple.getItem1().hashCode());
                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                }).onFailure().invoke(err -> {
                    log.error("❌ Failed to process clear all timesheets request event", err);
                    message.fail(500, "ClearAllTimesheetsRequestListener - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
       log.info("🗑️ Clearing all timesheets for session, farm ID: {}", message.getFarmId());
       return getFarmWithEnterpriseChain(session, message)
            .chain(farm -> {
                if (farm == null) {
                    log.error("❌ Farm not found for ID: {}", message.getFarmId());
                    return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                }
                // The packing session is looked up by the message's packing session ID only after
                // the farm is known, because each removal needs the farm.
                return packingSessionService.getSession(session, message.getPackingSessionId())
                    .chain(packingSession -> {
                        if (packingSession == null) {
                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                            return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                        }

                        // The timesheet service is fetched from the injector on each call rather
                        // than held in a field.
                        IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);

                        return timesheetService.getSessionTimeSheetsForSession(session, packingSession.getId())
                            .chain(timesheets -> {
                                // A null or empty list completes normally, so the caller still
                                // replies "success" and nothing is published.
                                if (timesheets == null || timesheets.isEmpty()) {
                                    log.info("ℹ️ No timesheets found for session {}", packingSession.getId());
                                    return Uni.createFrom().voidItem();
                                }
                                log.info("🗑️ Removing {} timesheet(s) for session {}", timesheets.size(), packingSession.getId());
                                // Removals are chained in sequence: with three timesheets the
                                // chain is void, then remove 1, then remove 2, then remove 3. Each
                                // removal starts only after the previous Uni completes. A failure
                                // skips the later removals and fails the whole result.
                                Uni<Void> chain = Uni.createFrom().voidItem();
                                for (PackingStaffTimesheet timesheet : timesheets) {
                                    chain = chain.chain(() -> timesheetService.removeTimesheet(session, farm, packingSession, timesheet)
                                            .invoke(removed -> {
                                                // A fresh action is built from the message after
                                                // each successful removal, so nothing is published
                                                // for a timesheet whose removal failed.
                                                StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction(message);
                                                staffAction.setStaffAction(StaffAction.RemoveTimesheet);
                                                // These keys are overwritten on every iteration, so
                                                // each action takes its own copy of the message.
                                                message.getData().put("timeSheetId", timesheet.getId().toString());
                                                message.getData().put("staffNumber", String.valueOf(timesheet.getStaffMemberNumber()));
                                                staffAction.setServerMessage(message.copy());

                                                log.trace("📤 Publishing remove timesheet for staff number: {} and timesheet ID: {}", timesheet.getStaffMemberNumber(), timesheet.getId());
                                                staffUpdatePublisher.send(staffAction);
                                            })
                                            .replaceWithVoid());
                                }
                                return chain;
                            });
                    });
            })
            .onItem().invoke(() -> {
                log.info("✅ Successfully cleared all timesheets");
            })
            .onFailure().invoke(err -> {
                log.error("❌ Error clearing all timesheets", err);
            })
            .replaceWithVoid();
    }
}
