/*
 * Sets up COM ports for sending and receiving. For each port it creates a timed sender with retry,
 * delay and timeout values, and it records which server number the port belongs to. When a server
 * number is given, it also attaches three listeners to the port's shared connection. Status
 * changes become SetServerStatusAction farm updates. Incoming text goes to every IReceiveMessage
 * provider. Port errors stop the ServerSweepTimer. All listener work runs through Vert.x
 * executeBlocking. Stopping a port reverses this: it disconnects the port, removes its sender and
 * forgets its server number.
 */
package za.co.pelbeto.messaging.server.senders;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage;
import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

/**
 * Registers a com port queue and loads it with whatever is needed
 */
@Log4j2
@Singleton
public class ComPortQueueLoader implements IGuicePostStartup<ComPortQueueLoader>, IUWESystem
{
    /**
     * Maps each COM port number to its server number. It is static and read by
     * ComPortStatusChangeListener. Entries are added only by registerPortReactive with a non-null
     * server number and are removed by stopPortReactive.
     */
    @Getter
    private static final Map<Integer, Integer> comPortToServerNumber = new HashMap<>();
    
    @Inject
    private Vertx vertx;

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
    
    /**
     * Does no setup at startup; it only reports ready.
     */
    @Override
    public List<Uni<Boolean>> postLoad()
    {
        log.info("ComPortQueueLoader postLoad - ready 🙂");
        return List.of(Uni.createFrom().item(true));
    }
    
    /**
     * Registers a COM port with the sender using provided per-server timing values.
     * Values are optional (Integer); when null, defaults are used. We always coerce to retry count and ms values.
     * Also attaches status and read listeners for the port.
     * @param session the session handed to the error listener
     * @param connection the COM port connection to register
     * @param serverNumber the server number of the port, or null to attach no listeners
     * @param properties the timing values, may be null
     * @param graders the grader numbers
     * @return a Uni completing once the port is registered
     */
    public Uni<Void> registerPortReactive(Mutiny.Session session,
                                          ComPortConnection<?> connection,
                                          Integer serverNumber,
                                          UWEGraderConnectionProperties<?> properties,
                                          int... graders)
    {
        // All work runs inside the item supplier, so nothing is registered until the returned Uni
        // is subscribed.
        return Uni.createFrom()
                  .item(() -> {
            Integer port = connection.getComPort();
            // The listeners below are attached to the shared connection found by port and type,
            // which may be a different object from the connection argument.
            ComPortConnection<?> comPortConnection = ComPortConnection.getOrCreate(port,
                                                                                 connection.getComPortType());
            
            // Coerce Integer timings to values with safe defaults
            double retry = (properties != null && properties.getGeneralMessageRetry() != null)
                    ? properties.getGeneralMessageRetry() : 2;
            // Each timing value falls back on its own. When properties or that field is null, the
            // defaults are 2 retries, a 3000 ms delay and a 5000 ms timeout.
            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                    ? properties.getGeneralMessageDelay() : 3000L;
            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                    ? properties.getGeneralMessageTimeout() : 5000L;
            
            Config cfg = new Config(retry, delayMs, timeoutMs);
            MultiTimedComPortSender.getInstance()
                                   .getOrCreateSender(port, cfg);
            // Without a server number the port only gets a sender: it has no mapping entry and no
            // listeners.
            if (serverNumber != null)
            {
                comPortToServerNumber.put(port, serverNumber);
                // Each status change publishes a SetServerStatusAction to FarmUpdate. The action
                // carries the server number captured at registration and the raw status value.
                comPortConnection.setComPortStatusUpdate((cerialPortConnection, status) ->
                                                               vertx.executeBlocking(()->{

                                                               log.info("Com Port Status Update - " + cerialPortConnection.getComPort() + " - " + status);
                    FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(new UWEServerMessage()

                                                                                              .setFarmId(
                getSystemFarmId())
                                                                                              .setPackshedId(
                getSystemPackingShedId())
                                                                                              .setPackingSessionId(
                getSystemPackingSessionId())).setFarmAction(
                FarmAction.SetServerStatusAction);

                                                                   fia.getServerMessage().getData()
                                                                      .put("serverNumber", serverNumber);
                                                                   fia.getServerMessage().getData()
                                                                      .put("comPortStatus", status);
                                                                   farmUpdatePublisher.send(fia);
                return null;
            }));
                // Bytes are decoded with the platform default charset and trimmed. Empty results
                // are dropped before any worker task is scheduled.
                comPortConnection.setComPortRead((bytes,cerialPortConnection) -> {
                    String message = new String(bytes).trim();
                    if (Strings.isNullOrEmpty(message))
                    {
                        return;
                    }
                    vertx.executeBlocking(()->{
                        // Providers are loaded again for every message, and each provider found
                        // receives the text together with the shared connection.
                        Set<IReceiveMessage> receiveMessages = com.guicedee.client.IGuiceContext.loaderToSet(
                ServiceLoader.load(IReceiveMessage.class));
                        for (IReceiveMessage a : receiveMessages)
                        {
                            a.receiveMessage(message, comPortConnection);
                        }
                        return null;
                    });
                });
                // On a port error, the error is logged, the reported status is stored on the
                // connection, and the sweep timer's started flag is cleared. The session captured
                // when the port was registered is reused for this.
                comPortConnection.setComPortError((error, cerialPortConnection,cerialStatus) -> {
                    Throwable exception = error ;
                    CerialPortConnection conn = cerialPortConnection ;
                    ComPortStatus status = cerialStatus;
                    vertx.executeBlocking(()->{
                        log.fatal("Com Port" + conn.getComPort() + " Error - " + status, exception);
                        conn.setComPortStatus(status);
                        ServerSweepTimer sst = IGuiceContext.get(ServerSweepTimer.class);
                        // Blocking here is confined to the executeBlocking worker. Clearing the
                        // flag stops the sweep's completion listener from requesting another
                        // cycle.
                        sst.setStartedReactive(session, false).await().indefinitely();

                        return null;
                    });
                });
            }
            
            log.info("Registered COM{} with updated default timings [retry={}, delayMs={}, timeoutMs={}]", port, retry, delayMs, timeoutMs);
            return null;
        })
                  .replaceWithVoid();
    }
    
    /**
     * Stops a COM port by disconnecting the port and removing its timed sender.
     */
    public Uni<Void> stopPortReactive(Integer comPort)
    {
        // Like registration, this runs lazily when the Uni is subscribed.
        return Uni.createFrom()
                  .item(() -> {
            // A null port is logged and treated as a no-op; the Uni still completes normally.
            if (comPort == null)
            {
                log.warn("⚠️ stopPortReactive called with null COM port");
                return null;
            }
            try
            {
                ComPortConnection<?> conn = ComPortConnection.PORT_CONNECTIONS.get(comPort);
                // Disconnects only a port that is known and currently open. An unknown or closed
                // port skips straight to removing its sender.
                if (conn != null && conn.getConnectionPort() != null && conn.getConnectionPort().isOpen())
                {
                    log.info("🔌 Disconnecting COM{} (stop sequence)", comPort);
                    conn.disconnect();
                }
            } catch (Throwable t)
            {
                log.warn("⚠️ Failed to disconnect COM{}: {}", comPort, t.getMessage());
            }
            // Each step catches its own failure and logs a warning, so the later steps still run
            // and the Uni never fails.
            try
            {
                MultiTimedComPortSender.getInstance().removeSender(comPort);
            } catch (Throwable t)
            {
                log.warn("⚠️ Failed to remove timed sender (timer) for COM{}: {}", comPort, t.getMessage());
            }
            // After removal, any later status event for this port publishes a null server number.
            comPortToServerNumber.remove(comPort);
            log.info("✅ Stopped COM{} — port disconnected and timer stopped", comPort);
            return null;
        })
                  .replaceWithVoid();
    }
    
}
