package za.co.pelbeto.messaging.client.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.MessageDefinitions;

/**
 * This class implements the {@link IGuicePostStartup} interface and is responsible
 * for initializing the message definitions and setting up tasks for message publishing.
 *
 * It loads the message structures, registers a listener for statistics updates and publishes
 * task updates using the {@link VertxEventPublisher}.
 */
@Log4j2
public class MessageDefinitionsPostStartup
        implements IGuicePostStartup<MessageDefinitionsPostStartup>,
        IUWESystem {

    @Inject
    @Named("all-tasks")
    private VertxEventPublisher<UWEServerMessage> allTasksPublisher;

    /**
     * Executes the post-load operations to load message structures and set up
     * the task statistics publisher.
     *
     * @return a {@link List} of {@link Uni} boolean operations
     */
    @Override
    public List<Uni<Boolean>> postLoad() {
        // The work runs only when this Uni is subscribed, and it yields true once the listener is
        // registered.
        return List.of(Uni.createFrom()
                          .item(() -> {
                              MessageDefinitions.loadStructures();

                              // Publishing on the sender is switched off before the listener is
                              // added, so statistics go out through the all-tasks publisher.
                              MultiTimedComPortSender.setPublishingEnabled(false);
                              MultiTimedComPortSender.getInstance()
                                                     .onStatisticsUpdated((statistics) ->
                                                                          {
                                                                              Map<String, Object> data = new HashMap<>();
                                                                              // Statistics are serialized to a string under the
                                                                              // "data" key. The farm, session and shed ids are
                                                                              // read again on every update.
                                                                              data.put("data", writeValueAsString(statistics));
                                                                              allTasksPublisher.send(new UWEServerMessage()
                                                                                                             .setGroupName("all-tasks")
                                                                                                             .setFarmId(IUWESystem.getSystemFarmIdStatic())
                                                                                                             .setPackingSessionId(IUWESystem.getSystemPackingSessionIdStatic())
                                                                                                             .setPackshedId(IUWESystem.getSystemPackingShedIdStatic())
                                                                                                             .setData(data));
                                                                          });
                              log.info("Registered Tasks Sender");
                              return true;
                          }));
    }

    /**
     * Defines the sort order for this post-startup operation.
     *
     * @return an {@link Integer} representing the sort order
     */
    @Override
    public Integer sortOrder() {
        // Position among post-startup hooks. Message structures are loaded only when this hook
        // runs.
        return 225;
    }
}
