/*
 * Handles the "UIDListener" event, the reader's second message acknowledging a UID. It parses the
 * "message" payload into an acknowledgement with the default Jackson mapper and builds a staff
 * action tagged UIDReceived. It then finds the server wired to the message's "comPort" in the
 * packing shed. It adds that server's number to the message data and sends the action through the
 * StaffUpdate publisher. An unknown COM port or an unparsable payload fails the Uni, so the
 * handler replies 500 instead of "success".
 */
package za.co.pelbeto.staff.server.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.server.services.TimeMappings;

/**
 * Listener for UID - actually the readers second response that the UID was received
 */
public class UIDListener extends DefaultStaffListener implements TimeMappings {
    private static final Logger log = LogManager.getLogger(UIDListener.class);

    /**
     * Entry point: runs consume inside an activity-master session, replies "success" on completion
     * and fails with 500 and the error text otherwise.
     */
    @VertxEventDefinition(value = "UIDListener",
            options = @VertxEventOptions(worker = false, workerPool = "uid-worker-pool", workerPoolSize = 20))
    public Uni<Void> handleUIDListener(Message<UWEServerMessage> message) {
        log.trace("🔔 UID event received");

        // Get session factory from Guice context
        Mutiny.SessionFactory emf = IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing UID with session: {}", tuple.getItem1().hashCode());
                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process UID event", err);
                    message.fail(500, "UIDListener - " + err.getMessage());
                });
    }

    /**
     * Injected by Guice under the name StaffUpdate and used to forward the UIDReceived action.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔑 Processing UID for farm ID: {}", message.getFarmId());

        // The try only guards the synchronous steps before the chain is built; errors inside the
        // chain surface as Uni failures instead.
        try {
            // Parse the 2nd message from the pad - should just be an acknowledgement
            ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
            // Jackson's convertValue throws IllegalArgumentException when the payload does not fit
            // the acknowledgement type, which the catch below turns into a failed Uni.
            UIDSecondMessageAcknowledge acknowledge = om.convertValue(message.getData().get("message"), UIDSecondMessageAcknowledge.class);

            log.trace("📦 Parsed UID message: {}", acknowledge);

            StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction<>(message);
            staffAction.setStaffAction(StaffAction.UIDReceived);
            // The COM port comes from the value's string form: "3" gives 3. A value like "COM3"
            // throws NumberFormatException, and a missing key throws NullPointerException; both
            // are caught below.
            Integer comPort = Integer.valueOf(message.getData().get("comPort").toString());

            return getFarmWithEnterpriseChain(session, message)
                    .chain(farm -> {
                        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                        // A null result means no server in this packing shed is bound to that COM
                        // port.
                        Server serverFromComPort = packingShed.getServerFromComPort(comPort);

                        if (serverFromComPort == null) {
                            log.error("❌ Server not found for COM port: {}", comPort);
                            // Returning a failed Uni rather than throwing lets the handler's
                            // failure path send the 500 reply.
                            return Uni.createFrom().failure(new IllegalStateException("Server not found for COM port"));
                        }

                        message.getData().put("serverNumber", serverFromComPort.getServerNumber());
                        message.getData().put("serverId", serverFromComPort.getServerNumber());

                        log.trace("📤 Publishing UID received action for server: {}", serverFromComPort.getServerNumber());
                        // The action is only sent once a matching server has been found.
                        staffUpdatePublisher.send(staffAction);
                        return Uni.createFrom().voidItem();
                    })
                    .onItem().invoke(() -> log.trace("✅ Successfully processed UID"))
                    .onFailure().invoke(err -> log.error("❌ Error processing UID", err));
        } catch (Exception e) {
            log.error("❌ Error parsing UID message", e);
            // Converts a synchronous exception into a failed Uni so callers always get a Uni back
            // and the 500 reply path runs.
            return Uni.createFrom().failure(e);
        }
    }
}
