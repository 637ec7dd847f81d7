/*
 * Handles "StopServer" by reading the COM port of the server in the message body and delegating to
 * ComPortQueueLoader.stopPortReactive inside a database transaction. It replies "success" when
 * stopping completes, or fails the message with code 500 and the error message.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

@Log4j2
public class StopServerListener extends DefaultMessageServerListener
{
    @VertxEventDefinition(value = "StopServer", options = @VertxEventOptions(worker = false, workerPool = "stop-server-worker-pool", workerPoolSize = 5))
    public Uni<Void> handleStopServer(Message<Server> message)
    {
        log.info("📨 Stop server event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    Server server = message.body();
                    log.debug("🏛️ Processing stop server with session: {}", session.hashCode());
                    return processStopServer(session, server);
                })
                .onItem()
                .invoke(() ->
                        {
                            log.debug("✅ Successfully processed stop server");
                            message.reply("success");
                        })
                .onFailure()
                .invoke(err ->
                        {
                            log.error("❌ Failed to process stop server: {}", err.getMessage(), err);
                            message.fail(500, "StopServer - " + err.getMessage());
                        });
    }

    private Uni<Void> processStopServer(Mutiny.Session session, Server server)
    {
        log.debug("🔄 Processing stop server with session: {}", session.hashCode());

        // Stop the port for the provided server
        int comPort = server.getConnection().getComPort();
        log.debug("🔌 Processing COM port: {}", comPort);

        // The loader is resolved from the injector on each request, and the outcome of its stop
        // Uni alone decides the reply.
        return IGuiceContext.get(ComPortQueueLoader.class)
                .stopPortReactive(comPort);
    }
}
