/*
 * Handles "RegisterComPort" event-bus messages by opening an activity-master session for the
 * grader system, reading one server or a list of servers from the message data, and registering
 * each server's COM port in turn. Servers are handled one at a time by recursing on the tail of
 * the list, and each step is chained after the previous one, so registrations happen in list
 * order. Before a server is registered, the shared port-to-server-number map in ComPortQueueLoader
 * is checked. If the same server number is held on a different port, the old connection is
 * disconnected, its sender is removed and the mapping is dropped. Each server's connection record
 * is then found, or created with its properties, and enabled servers with a nonzero number have
 * their port registered along with their enabled graders.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

@Log4j2
public class RegisterComPortListener extends DefaultMessageServerListener
{
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroupPublisher;

    /**
     * The reply is sent only after the whole chain completes. Any failure, including one raised
     * while extracting data, becomes message.fail with code 500 and the error message prefixed by
     * the event name. The returned Uni still fails, because invoke only observes the failure.
     */
    @VertxEventDefinition(value = "RegisterComPort",
                          options = @VertxEventOptions(worker = false, workerPool = "register-com-port-worker-pool", workerPoolSize = 5))
    public Uni<Void> handleRegisterComPort(Message<UWEServerMessage> message)
    {
        log.trace("📨 COM port registration event received");

        // The tuple supplies the session as item 1, the system as item 3 and the token array as
        // item 4. Item 2 is not needed here.
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem",
                                               tuple -> {
                                                   UWEServerMessage serverMessage = message.body();
                                                   Mutiny.Session session = tuple.getItem1();
                                                   ISystems<?, ?> system = tuple.getItem3();
                                                   UUID[] token = tuple.getItem4();

                                                   log.debug("🏛️ Processing COM port registration with session: {}", session.hashCode());

                                                   return processRegisterComPort(session, serverMessage, system, token);
                                               })
                .onItem()
                .invoke(() ->
                        {
                            log.debug("✅ Successfully processed COM port registration");
                            message.reply("success");
                        })
                .onFailure()
                .invoke(err ->
                        {
                            log.error("❌ Failed to process COM port registration: {}", err.getMessage(), err);
                            message.fail(500, "RegisterComPort - " + err.getMessage());
                        });
    }

    private Uni<Void> processRegisterComPort(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID... token)
    {
        log.trace("🔄 Processing COM port registration with session: {}", session.hashCode());

        try
        {
            Map<String, Object> data = message.getData();
            // Null data becomes a failed Uni rather than an exception, so the handler replies 500.
            if (data == null)
            {
                log.error("❌ Message data is null");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data is null"));
            }
            List<Server> allServers;

            allServers = new ArrayList<>();
            // The single "server" key takes precedence: if both "server" and "servers" are
            // present, only the single server is registered.
            if (data.containsKey("server"))
            {
                Server serverObject = IJsonRepresentation.getObjectMapper()
                        .convertValue(data.get("server"), new TypeReference<Server>()
                        {
                        });
                allServers.add(serverObject);
            }
            else if (data.get("servers") != null)
            {
                allServers.addAll(IJsonRepresentation.getObjectMapper()
                                          .convertValue(data.get("servers"), new TypeReference<List<Server>>()
                                          {
                                          }));
            }
            else
            {
                // When neither key is present, only an error is logged and the Uni completes
                // normally, so the sender still receives "success".
                log.error("❌ No servers found in message data");
                return Uni.createFrom().voidItem();
            }
            MultiTimedComPortSender.getInstance().snapshot();
            // The failure is logged here and again by the handler, and it still propagates.
            return processServers(session, allServers, message, system, token)
                    .onFailure()
                    .invoke(err -> log.error("❌ Error processing COM port registration: {}", err.getMessage(), err));

        }
        catch (Exception e)
        {
            // This catches synchronous exceptions, such as the IllegalArgumentException Jackson's
            // convertValue throws when the data cannot be mapped to Server, and turns them into a
            // failed Uni.
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Each call takes the head of the list and recurses on the rest. For [A, B, C], A is
     * processed, then [B, C], then [C], then the empty list completes. A server with no connection
     * is skipped, and a failure stops all servers after it. The subList is a view of the original
     * list, which is never modified here.
     */
    private Uni<Void> processServers(Mutiny.Session session, List<Server> serverObjects, UWEServerMessage message, ISystems<?, ?> system,
                                     UUID... token)
    {
        if (serverObjects.isEmpty())
        {
            return Uni.createFrom().voidItem();
        }

        Server serverObject = serverObjects.get(0);
        List<Server> remainingServers = serverObjects.subList(1, serverObjects.size());

        if (serverObject.getConnection() == null)
        {
            return processServers(session, remainingServers, message, system, token);
        }

        Integer incomingPort = serverObject.getConnection().getComPort();
        int serverNumber = serverObject.getServerNumber();

        Integer existingPortForServer = null;
        // The shared map is scanned linearly for the first port whose value equals this server
        // number. The null check is needed because comparing an Integer with an int unboxes it,
        // and unboxing null throws.
        for (java.util.Map.Entry<Integer, Integer> e : ComPortQueueLoader.getComPortToServerNumber().entrySet())
        {
            if (e.getValue() != null && e.getValue() == serverNumber)
            {
                existingPortForServer = e.getKey();
                break;
            }
        }

        if (existingPortForServer != null)
        {
            if (existingPortForServer.equals(incomingPort))
            {
                // Already registered on the same port → idempotent registration
                log.warn("⚠️ Server already registered on COM{}: {}", incomingPort, serverNumber);
                // The server is skipped entirely, with no connection lookup and no call to
                // registerPort.
                return processServers(session, remainingServers, message, system, token);
            }
            else
            {
                // Same server number but different COM port: remove old port registration and switch to new
                log.info("🔁 Server {} moved from COM{} to COM{} — unregistering old COM and switching to new.", serverNumber,
                         existingPortForServer, incomingPort);

                // Best-effort: disconnect the connection for the old COM
                try
                {
                    // Only a connection whose port exists and is open is disconnected. A missing
                    // connection or a closed port is left alone, and a failure is only logged.
                    ComPortConnection<? extends ComPortConnection<?>> oldConn = ComPortConnection.PORT_CONNECTIONS.get(
                            existingPortForServer);
                    if (oldConn != null && oldConn.getConnectionPort() != null && oldConn.getConnectionPort().isOpen())
                    {
                        try
                        {
                            oldConn.disconnect();
                        }
                        catch (Exception ex)
                        {
                            log.warn("⚠️ Failed to disconnect COM{}: {}", existingPortForServer, ex.getMessage());
                        }
                    }
                }
                catch (Throwable t)
                {
                    log.warn("⚠️ Error while disconnecting old COM{}: {}", existingPortForServer, t.getMessage());
                }

                // Always try to remove sender for the old COM
                try
                {
                    // This step has its own try block, so a failed disconnect above does not stop
                    // the sender from being removed.
                    MultiTimedComPortSender.getInstance().removeSender(existingPortForServer);
                }
                catch (Throwable t)
                {
                    log.warn("⚠️ Error while removing sender for COM{}: {}", existingPortForServer, t.getMessage());
                }
                // The mapping is removed whatever happened to the disconnect and the sender
                // removal, so the old port no longer maps to this server number.
                ComPortQueueLoader.getComPortToServerNumber().remove(existingPortForServer);
            }
        }

        // The service is resolved from the injector on every recursion step.
        IServerCraftService<?> serverCraftService = IGuiceContext.get(IServerCraftService.class);

        // Using chain ensures the next server starts only after this one has finished registering.
        return processServer(session, serverObject, serverCraftService, message, system, token)
                .chain(() -> processServers(session, remainingServers, message, system, token));
    }

    /**
     * Looks up the connection record for the server's COM port. On any lookup failure it creates
     * the record and its properties. When a record is found, the Server keeps the connection and
     * properties it arrived with.
     */
    private Uni<Void> processServer(Mutiny.Session session, Server serverObject, IServerCraftService<?> serverCraftService,
                                    UWEServerMessage message, ISystems<?, ?> system, UUID... token)
    {
        log.debug("🔄 Processing server: {}", serverObject.getServerNumber());

        return serverCraftService.findConnection(session, ComPortType.Server, serverObject.getConnection()
                .getComPort(), system, token)
                .onFailure()
                .recoverWithUni(notFound -> serverCraftService.createConnection(session, ComPortType.Server, serverObject.getConnection()
                        .getComPort(), serverObject.getConnection(), system, token)
                        .chain(newConnection -> serverCraftService.createConnectionProperties(session, ComPortType.Server, newConnection.getComPort(), serverObject.getProperties(), system, token)
                                .chain(properties -> {
                                    // The newly persisted properties, connection and id are
                                    // written back into the Server, so registerPort uses the
                                    // stored records.
                                    serverObject.setProperties(properties);
                                    serverObject.setConnection(newConnection);
                                    serverObject.setId(newConnection.getId());
                                    return Uni.createFrom().item(newConnection);
                                })))
                .chain(connection -> {
                    return registerPort(session, serverObject, message, message.getData(), system, token);
                });
    }


    /**
     * Disabled servers and server number 0 complete without registering anything.
     */
    private Uni<Void> registerPort(Mutiny.Session session, Server server, UWEServerMessage parentMessage, Map<String, Object> data,
                                   ISystems<?, ?> system, UUID... token)
    {
        log.debug("🔄 Registering port for server: {}", server.getServerNumber());
        if (!server.isEnabled())
        {
            return Uni.createFrom().voidItem();
        }

        ComPortQueueLoader queueLoader = IGuiceContext.get(ComPortQueueLoader.class);

        int serverNumber = server.getServerNumber();
        if (serverNumber == 0)
        {
            return Uni.createFrom().voidItem();
        }

        Map<Integer, Grader> gradersMap = server.getGradersMap();
        List<Integer> graders = new ArrayList<>();
        if (gradersMap != null)
        {
            // Only enabled graders are collected, in the map's iteration order. For example,
            // entries with grader numbers 1 (enabled), 2 (disabled) and 5 (enabled) give [1, 5]. A
            // null map gives an empty array.
            gradersMap.forEach((key, value) ->
                                       {
                                           if (value.isEnabled())
                                           {
                                               graders.add(value.getGraderNumber());
                                           }
                                       });
        }
        int[] gradersToWatch = new int[graders.size()];
        for (int i = 0; i < graders.size(); i++)
        {
            gradersToWatch[i] = graders.get(i);
        }

        // The boxed list is copied into an int array because registerPortReactive takes int[].
        return queueLoader.registerPortReactive(session, server.getConnection(), serverNumber, server.getProperties(), gradersToWatch);
    }
}
