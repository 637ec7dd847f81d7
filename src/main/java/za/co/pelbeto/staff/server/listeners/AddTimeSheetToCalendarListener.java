/*
 * Forwards a newly added staff timesheet to every connected web client. It takes the timesheet
 * from the incoming event bus message, serialises it, and publishes a fresh message to the
 * "Everyone" group through the DataToWebClient publisher. The handler replies "success" or fails
 * with code 500, as consume's result dictates.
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

@Log4j2
public class AddTimeSheetToCalendarListener extends DefaultStaffListener {
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Wraps consume in an activity-master session and answers the event bus message only once
     * consume's Uni has settled.
     */
    @VertxEventDefinition(value = "AddTimeSheetToCalendarListener",
            options = @VertxEventOptions(worker = false, workerPoolSize = 5, workerPool = "add-timesheet-worker-pool"))
    public Uni<Void> handleAddTimeSheetToCalendarListener(Message<UWEServerMessage> message) {
        log.trace("🔔 Add timesheet to calendar event received");
        
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", uwe -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🎛️ Processing add timesheet to calendar with session: {}", uwe.getItem1().hashCode());
                    
                    return consume(uwe.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process add timesheet to calendar event", err);
                    message.fail(500, "AddTimeSheetToCalendarListener - " + err.getMessage());
                });
    }

    /**
     * Builds the outgoing message synchronously and returns a completed Uni. Any exception, such
     * as a payload entry that is not a PackingStaffTimesheet, is caught and returned as a failed
     * Uni.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("📅 Processing add timesheet to calendar");
        
        try {
            PackingStaffTimesheet outcome = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");
            UWEServerMessage message = new UWEServerMessage();
            // Fields are copied from the incoming message only where the new message has none yet.
            // The data map is then replaced, so the incoming payload is not forwarded.
            UweServerMessagePropagation.populate(serverMessage, message, PropagationPolicy.SET_IF_ABSENT);
            
            message.setSuccess(true);
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);

            // The map is new and empty, so these putIfAbsent calls always insert. The socket id
            // comes from the message filled in just above.
            message.getData().putIfAbsent("socketId", message.getSocketId());
            message.getData().putIfAbsent("listener-name", "sessionTimesheetsAdd");
            // The client identifies the payload by the "sessionTimesheetsAdd" listener name and
            // receives the timesheet as a JSON string under "data".
            message.getData().put("data", writeValueAsString(outcome));
            
            // With a null timesheet this getId call throws before send. The catch below then fails
            // the Uni and nothing is published.
            log.trace("📤 Publishing timesheet to calendar for timesheet ID: {}", outcome.getId());
            dataToWebClientPublisher.send(message);
            
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing add timesheet to calendar", e);
            return Uni.createFrom().failure(e);
        }
    }
}
