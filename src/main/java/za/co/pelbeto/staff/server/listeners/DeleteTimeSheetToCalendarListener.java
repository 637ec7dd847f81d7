/*
 * Handles the "DeleteTimeSheetToCalendarListener" event by forwarding a deleted timesheet to web
 * clients without touching the database. consume takes the PackingStaffTimesheet stored under
 * "timeSheet" in the incoming data and builds a fresh outgoing message addressed to the "Everyone"
 * group. It puts the timesheet's JSON under "data" with the listener name
 * "sessionTimesheetsDelete", then sends the message to the DataToWebClient publisher. The handler
 * replies "success" once consume returns and fails the message with 500 otherwise.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;

/**
 * Listener responsible for processing timesheet deletion events and forwarding them to the calendar.
 */
@Log4j2
public class DeleteTimeSheetToCalendarListener extends DefaultStaffListener
{

    /**
     * Publisher that carries the outgoing calendar message towards web clients.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;

    @VertxEventDefinition(
            value = "DeleteTimeSheetToCalendarListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "delete-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleDeleteTimeSheetToCalendar(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Delete timesheet from calendar event received");
        Mutiny.SessionFactory sessionFactory = com.guicedee.client.IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(
                BootConfigServer.applicationName,
                "GraderSystem",
                t -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete timesheet from calendar with session: {}", t.getItem1().hashCode());

                    return consume(t.getItem1(), serverMessage);
                }
        ).onItem().invoke(voidMessage ->
                {
                    message.reply("success");
                }
        ).onFailure().invoke(err -> {
            log.error("❌ Failed to process delete timesheet from calendar event", err);
            message.fail(500, "DeleteTimeSheetToCalendarListener - " + err.getMessage());
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage)
    {
        log.trace("📅 Processing delete timesheet from calendar");

        // Covers the cast, serialisation and send together. A "timeSheet" value of another type
        // throws ClassCastException, and a missing one leaves outcome null, which throws at
        // outcome.getId() at the latest; both become a failed Uni.
        try {
            PackingStaffTimesheet outcome = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");
            UWEServerMessage message = new UWEServerMessage();
            // Copies fields from the incoming message only where the new message has none yet, so
            // nothing already set on it is overwritten.
            UweServerMessagePropagation.populate(serverMessage, message, PropagationPolicy.SET_IF_ABSENT);
            message.setSuccess(true);

            // A new data map replaces whatever the copy brought over, so the outgoing data holds
            // only the three keys set below.
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);

            // On this fresh map putIfAbsent behaves like put; the socket ID is read from the
            // fields copied by populate.
            message.getData().putIfAbsent("socketId", message.getSocketId());
            message.getData().putIfAbsent("listener-name", "sessionTimesheetsDelete");
            // The timesheet entity itself is serialised here, whereas the edit listener sends a
            // mapped DTO.
            message.getData().put("data", writeValueAsString(outcome));

            log.info("📤 Publishing timesheet deletion to calendar for timesheet ID: {}", outcome.getId());
            dataToWebClient.send(message);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing delete timesheet from calendar", e);
            return Uni.createFrom().failure(e);
        }
    }
}
