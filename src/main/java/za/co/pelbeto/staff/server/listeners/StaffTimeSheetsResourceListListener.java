/*
 * Handles the "StaffTimeSheetsResourcesListDataFetch" event by loading the farm and the packing
 * session named in the message. It maps that session's enabled stations to resource DTOs, drops
 * nulls and sorts them. The list goes out through the DataToWebClient publisher to every socket in
 * the SessionTimeSheetsListWebUpdates group. As with the other listeners, the sender gets
 * "success" after consume completes, or a 500 failure with the event name prefixed.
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
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;

/**
 * Listener for StaffTimeSheetsResourceListListener events
 */
public class StaffTimeSheetsResourceListListener extends DefaultStaffListener {
    private static final Logger log = LogManager.getLogger(StaffTimeSheetsResourceListListener.class);

    /**
     * Wraps consume in an activity-master session and replies to the sender only after the whole
     * chain has finished.
     */
    @VertxEventDefinition(value = "StaffTimeSheetsResourcesListDataFetch",
            options = @VertxEventOptions(worker = false, workerPool = "staff-timesheet-resource-list-worker-pool", workerPoolSize = 10))
    public Uni<Void> handleStaffTimeSheetsResourcesListDataFetch(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff timesheets resources list data fetch event received");

        // Get session factory from Guice context
        Mutiny.SessionFactory emf = IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing staff timesheets resources list with session: {}", tuple.getItem1().hashCode());
                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process staff timesheets resources list data fetch event", err);
                    message.fail(500, "StaffTimeSheetsResourcesListDataFetch - " + err.getMessage());
                });
    }

    /**
     * Set by Guice field injection; consume sends the group-addressed message through it.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing staff timesheets resources list for farm ID: {}", message.getFarmId());

        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    farm.getPackingShed(message.getPackshedId());
                    // Only the packing session's enabled stations are used, so the list reflects
                    // its configuration rather than any recorded timesheets.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // Send timesheet resources data to web client
                                message.setSuccess(true);
                                // Replacing the data map drops all incoming keys before the reply
                                // payload is built.
                                message.setData(new HashMap<>());
                                message.getData().putIfAbsent("socketId", message.getSocketId());
                                message.getData().putIfAbsent("listener-name", "sessionTimesheetsResources");
                                // The group flag and name address the update to every subscriber
                                // of the group, not just the requesting socket.
                                message.setSendToGroup(true);
                                message.setGroupName(UWEWebSocketGroups.SessionTimeSheetsListWebUpdates.name());

                                List<SessionTimeSheetResourceDTO> listDTOS = TypeMappings.INSTANCE.toTimeSheetListDTO(packingSession.getStationsEnabled());
                                // Null mappings are removed before sorting because the comparator
                                // would throw on a null element.
                                listDTOS.removeIf(Objects::isNull);
                                // Sorted by group name, then title: entries ("B","A"), ("A","Z"),
                                // ("A","C") end up as ("A","C"), ("A","Z"), ("B","A"). A null
                                // group name or title on any DTO throws and fails the fetch.
                                listDTOS.sort(Comparator
                                        .comparing(SessionTimeSheetResourceDTO::getGroupName)
                                        .thenComparing(SessionTimeSheetResourceDTO::getTitle));

                                message.getData().put("data", listDTOS);

                                log.trace("📤 Publishing {} timesheet resources to web client", listDTOS.size());
                                // Use the dataToWebClientPublisher to send the message
                                dataToWebClientPublisher.send(message);
                                // Completes with a void item so the handler's success reply fires
                                // after the send.
                                return Uni.createFrom().voidItem();
                            });

                });
    }
}
