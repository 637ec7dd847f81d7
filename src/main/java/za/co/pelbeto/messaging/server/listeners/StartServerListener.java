/*
 * Handles "StartServer" by taking the COM port of the server in the message body, making sure the
 * shared multi-port sender has a sender for that port, and opening the port's connection when it
 * exists but is closed. The work runs inside a database transaction. The session is used only for
 * logging, and the sender receives "success" or a 500 failure carrying the error message.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.TimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;

@Log4j2
public class StartServerListener extends DefaultMessageServerListener
{
    @VertxEventDefinition(value = "StartServer", options = @VertxEventOptions(worker = false, workerPool = "start-server-worker-pool", workerPoolSize = 5))
    public Uni<Void> handleStartServer(Message<Server> message)
    {
        log.info("📨 Start server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    Server server = message.body();
                    log.debug("🏛️ Processing start server with session: {}", session.hashCode());
                    return processStartServer(session, server);
                })
                .onItem()
                .invoke(() ->
                        {
                            log.debug("✅ Successfully processed start server {}", message.body());
                            message.reply("success");
                        })
                .onFailure()
                .invoke(err ->
                        {
                            log.error("❌ Failed to process start server: {}", err.getMessage(), err);
                            message.fail(500, "StartServer - " + err.getMessage());
                        });
    }

    private Uni<Void> processStartServer(Mutiny.Session session, Server server)
    {
        log.trace("🔄 Processing start server with session: {}", session.hashCode());

        int comPort = server.getConnection()
                .getComPort();
        log.info("🔌 Processing Connect COM port: {}", comPort);
        // The int port is boxed for the lookup.
        TimedComPortSender c = MultiTimedComPortSender.getInstance()
                .getSenders()
                .get((Integer) comPort);
        // When no sender is registered for the port, the timed sender is looked up from
        // ComPortConnection and a sender is added for the port. c then becomes that looked-up
        // sender, which may be null, and in that case the connect step is skipped.
        if (c == null) {
            ICerialMasterService<?> service = IGuiceContext.get(ICerialMasterService.class);
            TimedComPortSender ts = ComPortConnection.getTimedSender((Integer) comPort);
            MultiTimedComPortSender.getInstance().addSender((Integer) comPort);
            c = ts;
        }
        if (c != null)
        {
            // The connection is fetched or created with the Device type for this port.
            ComPortConnection<? extends ComPortConnection<?>> actualPort = ComPortConnection.getOrCreate(comPort, ComPortType.Device);
            // Only a port object that is present and closed is connected. An open port is left as
            // it is.
            if (actualPort.getConnectionPort() != null && !actualPort.getConnectionPort().isOpen()) {
                try {
                    actualPort.connect();
                }
                catch (Exception e)
                {
                    // A connect failure is returned as a failed Uni, so the transaction rolls back
                    // and the handler replies 500.
                    return Uni.createFrom().failure(e);
                }
            }
        }

        return Uni.createFrom().voidItem();
    }
}
