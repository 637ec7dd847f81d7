/*
 * Sends the list of enabled staff to the web client. LoadStaffToWeb and StaffDataFetch each open a
 * session through SessionUtils.withActivityMaster and run the same consume, so both events produce
 * identical output. consume resolves the farm, loads the enabled staff and maps them to StaffDTO
 * sorted by staff id. It then publishes them on DataToWebClient in a new message that carries the
 * request's routing fields. The event reply itself is only "success"; the staff data travels
 * through the publisher.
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

import java.util.Comparator;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffDTO;

@Log4j2
public class StaffListListener extends DefaultStaffListener {

    /**
     * Publisher for the DataToWebClient event, which carries the staff list back to the web side.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition(value = "LoadStaffToWeb", options = @VertxEventOptions(
            worker = false,
            workerPool = "load-staff-worker-pool",
            workerPoolSize = 10
    ))
    public Uni<Void> handleLoadStaffToWeb(Message<UWEServerMessage> message) {
        log.trace("🔔 Load staff to web event received");

        var factory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", (tuple) -> {
            UWEServerMessage messageData = message.body();
            log.trace("🏛️ Processing load staff to web with session: {}", tuple.getItem1().hashCode());
            return consume(tuple.getItem1(), messageData);
        }).onItem().invoke(() -> {
            // The reply is sent after consume has published the list.
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process load staff to web event", err);
            // Failures are answered with code 500 and the event name prefixed to the error text.
            message.fail(500, "LoadStaffToWeb - " + err.getMessage());
        });
    }

    @VertxEventDefinition("StaffDataFetch")
    public Uni<Void> handleStaffDataFetch(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff data fetch event received");

        var factory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", (tuple) -> {
            UWEServerMessage messageData = message.body();
            log.trace("🏛️ Processing StaffDataFetch with session: {}", tuple.getItem1().hashCode());
            return consume(tuple.getItem1(), messageData);
        }).onItem().invoke(() -> {
            // This handler shares consume with LoadStaffToWeb, so a StaffDataFetch request
            // publishes the same staff list.
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process StaffDataFetch event", err);
            message.fail(500, "StaffDataFetch - " + err.getMessage());
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session activeSession, UWEServerMessage message) {
        log.trace("👥 Processing staff list for farm ID: {}", message.getFarmId());

        // Staff are loaded only after the farm lookup emits; a failure there fails the whole
        // event.
        return getFarmWithEnterpriseChain(activeSession, message)
                .chain(farm -> {
                    IStaffService<?> iStaffService = IGuiceContext.get(IStaffService.class);
                    return iStaffService.getStaffEnabled(activeSession)
                            .chain(staffs -> {
                                UWEServerMessage uweServerMessage = new UWEServerMessage();
                                // Fields from the request are copied into the new message under
                                // SET_IF_ABSENT before the data entries are added.
                                UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                                uweServerMessage.setSuccess(true);

                                // The listener name is always LoadStaffToWeb, even when the
                                // StaffDataFetch event triggered this call.
                                uweServerMessage.getData().put("listener-name", "LoadStaffToWeb");

                                var listDTOS = TypeMappings.INSTANCE.toStaffDTOList(staffs);
                                // DTOs are sorted in ascending staff id order; for example, ids
                                // 12, 3 and 7 are sent as 3, 7, 12.
                                listDTOS.sort(Comparator.comparing(StaffDTO::getStaffId));
                                uweServerMessage.getData().put("data", listDTOS);

                                log.trace("📤 Publishing staff list to web with {} staff members", listDTOS.size());
                                // send does not wait for any reply, and the step completes right
                                // after it.
                                dataToWebClientPublisher.send(uweServerMessage);

                                return Uni.createFrom().voidItem();
                            });
                });
    }
}
