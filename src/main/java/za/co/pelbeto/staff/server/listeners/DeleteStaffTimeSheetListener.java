/*
 * Handles the "DeleteTimesheetRequestListener" event by checking that a timesheet exists and then
 * publishing a RemoveTimesheet staff action for it; it deletes nothing itself. consume first
 * parses "timeSheetId" and "staffNumber" from the message data. It then resolves the farm through
 * the inherited getFarmWithEnterpriseChain, loads the packing session, and looks up the timesheet
 * by session ID, staff number and timesheet ID. A missing timesheet fails the chain, while a
 * missing staff member only logs a warning before the action is sent to the StaffUpdate publisher.
 * The handler replies "success" when consume completes and fails the message with 500 otherwise.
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

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

@Log4j2
public class DeleteStaffTimeSheetListener extends DefaultStaffListener
{

    /**
     * Publisher for staff actions; the "StaffUpdate" binding receives the RemoveTimesheet action
     * built in consume.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;


    /**
     * Registers the handler under "DeleteTimesheetRequestListener"; the reply is "success" only
     * once the action has been published, and a 500 failure otherwise.
     */
    @VertxEventDefinition(
            value = "DeleteTimesheetRequestListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "delete-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleDeleteTimesheetRequest(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Delete timesheet request event received");
        Mutiny.SessionFactory sessionFactory = com.guicedee.client.IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(
                BootConfigServer.applicationName,
                "GraderSystem",
                t -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete timesheet request with session: {}", t.getItem1().hashCode());

                    return consume(t.getItem1(), serverMessage);
                }
        ).onItem().invoke(voidMessage ->
                {
                    message.reply("success");
                }
        ).onFailure().invoke(err -> {
            log.error("❌ Failed to process delete timesheet request event", err);
            message.fail(500, "DeleteTimesheetRequestListener - " + err.getMessage());
        });
    }

    /**
     * Precondition: data holds "timeSheetId" as a UUID string and "staffNumber" as an integer.
     * Both values are read through toString, so a stored number or its text both work; for
     * example, 42 and "42" both give 42.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("🗑️ Processing timesheet deletion for farm ID: {}", message.getFarmId());

        UUID timeSheetId;
        Integer staffNumber;

        // Parsing happens before any database call, so bad input fails fast. A missing key makes
        // toString throw on null, "abc" fails Integer.valueOf, and a malformed UUID fails
        // UUID.fromString; all of these become one IllegalArgumentException failure.
        try {
            timeSheetId = UUID.fromString(message.getData().get("timeSheetId")
                                                 .toString());
            staffNumber = Integer.valueOf(message.getData().get("staffNumber")
                                                 .toString());
        } catch (Exception e) {
            log.error("❌ Invalid timesheet ID or staff number in message data", e);
            return Uni.createFrom()
                      .failure(new IllegalArgumentException("Invalid timesheet ID or staff number"));
        }

        // replaceWithVoid keeps the declared Uni<Void> result whatever the inner chain emits, and
        // the logging callbacks do not change success or failure.
        return getFarmWithEnterpriseChain(session, message).chain(farm -> {
            farm.getPackingShed(message.getPackshedId());
            return packingSessionService.getSession(session, message.getPackingSessionId())
                                        .chain(packingSession -> {
                                            IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);

                                            // Matching needs all three keys, so a timesheet ID
                                            // that belongs to another staff number or another
                                            // packing session is treated as not found.
                                            return staffTimesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timeSheetId)
                                                                        .chain(sessionTimeSheet -> {
                                                                            // Not-found is a failure, so the sender gets a 500
                                                                            // and no action is published.
                                                                            if (sessionTimeSheet == null) {
                                                                                log.error("❌ Staff timesheet not found for ID: {} and staff number: {}", timeSheetId, staffNumber);
                                                                                return Uni.createFrom()
                                                                                          .failure(new IllegalStateException("Staff timesheet not found"));
                                                                            }

                                                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                                                                            // Looks up the staff member by the number stored on
                                                                            // the timesheet, which the lookup above already tied
                                                                            // to the requested staff number.
                                                                            return staffService.getStaff(session, sessionTimeSheet.getStaffMemberNumber())
                                                                                               .chain(packingStaff -> {
                                                                                                   // A missing staff member does not stop the request;
                                                                                                   // this lookup only affects logging.
                                                                                                   if (packingStaff == null) {
                                                                                                       log.warn("⚠️ Staff not found for number: {}", sessionTimeSheet.getStaffMemberNumber());
                                                                                                   }

                                                                                                   // Prepare and send staff action
                                                                                                   StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction(message);
                                                                                                   // The action is built from the incoming message and
                                                                                                   // tagged RemoveTimesheet, which is what
                                                                                                   // distinguishes it for the StaffUpdate consumer.
                                                                                                   staffAction.setStaffAction(StaffAction.RemoveTimesheet);

                                                                                                   log.trace("📤 Publishing remove timesheet for staff number: {} and timesheet ID: {}",
                                                                                                           staffNumber, timeSheetId);
                                                                                                   staffUpdatePublisher.send(staffAction);

                                                                                                   return Uni.createFrom()
                                                                                                             .voidItem();
                                                                                               });
                                                                        });
                                        });
        }).onItem().invoke(() -> log.trace("✅ Successfully processed timesheet deletion"))
          .onFailure()
          .invoke(err -> log.error("❌ Error processing timesheet deletion", err))
          .replaceWithVoid();
    }
}
