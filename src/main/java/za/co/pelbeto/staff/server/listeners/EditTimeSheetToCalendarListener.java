/*
 * Handles the "EditTimeSheetToCalendarListener" event by pushing an edited timesheet to web
 * clients without database work. consume maps the PackingStaffTimesheet under "timeSheet" to a
 * StaffTimesheetDTO and builds a fresh outgoing message for the "Everyone" group. That message
 * carries the listener name "sessionTimesheetsEdit" and the DTO as JSON under "data", and is sent
 * through the DataToWebClient publisher. The handler replies "success" once consume returns and
 * fails the message with 500 otherwise.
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
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

/**
 * Listener responsible for processing timesheet edit events and forwarding them to the calendar.
 */
@Log4j2
public class EditTimeSheetToCalendarListener extends DefaultStaffListener
{

    /**
     * Publisher that carries the outgoing calendar message towards web clients.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;

    /**
     * Registers under "EditTimeSheetToCalendarListener"; the sender gets "success" once the update
     * has been handed to the publisher.
     */
    @VertxEventDefinition(
            value = "EditTimeSheetToCalendarListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "edit-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleEditTimeSheetToCalendar(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Edit timesheet in calendar event received");

        return SessionUtils.withActivityMaster(
                BootConfigServer.applicationName,
                "GraderSystem",
                t -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing edit timesheet in calendar with session: {}", t.getItem1().hashCode());

                    return consume(t.getItem1(), serverMessage);
                }
        ).onItem().invoke(voidMessage ->
                {
                    message.reply("success");
                }
        ).onFailure().invoke(err -> {
            log.error("❌ Failed to process edit timesheet in calendar event", err);
            message.fail(500, "EditTimeSheetToCalendarListener - " + err.getMessage());
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage)
    {
        log.trace("📅 Processing edit timesheet in calendar");

        // The cast, mapping and serialisation all sit in the try, so a wrong-typed or missing
        // "timeSheet" value surfaces as a failed Uni and a 500 reply instead of an exception
        // escaping the handler.
        try {
            PackingStaffTimesheet timesheet = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");
            // Clients receive the DTO, not the entity, as JSON, so a change to this mapping
            // changes the payload shape.
            StaffTimesheetDTO outcome = TypeMappings.INSTANCE.toStaffTimeSheetEventDTO(timesheet);
            UWEServerMessage message = new UWEServerMessage();
            // Copies incoming fields only where the new message lacks them, leaving values already
            // set untouched.
            UweServerMessagePropagation.populate(serverMessage, message, PropagationPolicy.SET_IF_ABSENT);
            message.setSuccess(true);

            // Replaces the data map so only the keys set below are sent.
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);

            message.getData().putIfAbsent("socketId", message.getSocketId());
            // putIfAbsent on the fresh map acts like put; this value tags the payload with the
            // client-side listener name for edits.
            message.getData().putIfAbsent("listener-name", "sessionTimesheetsEdit");
            message.getData().put("data", writeValueAsString(outcome));

            log.trace("📤 Publishing timesheet edit to calendar for timesheet ID: {}", timesheet.getId());
            dataToWebClient.send(message);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing edit timesheet in calendar", e);
            return Uni.createFrom().failure(e);
        }
    }
}
