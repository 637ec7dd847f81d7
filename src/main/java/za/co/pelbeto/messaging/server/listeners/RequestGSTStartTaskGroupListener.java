/*
 * Handles "RequestGSTStartTaskGroup" inside a database transaction. It loads the system packing
 * session and, only when its status is PackingSessionStarted, asks the ServerSweepTimer to enqueue
 * its GST sweep task group. The sender receives "success" even when nothing was enqueued, or a 500
 * failure carrying the error message.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;
import za.co.pelbeto.server.services.IPackingSessionService;

@Log4j2
public class RequestGSTStartTaskGroupListener extends DefaultMessageServerListener
{
    @Inject
    private IPackingSessionService<?> packingSessionService;

    @VertxEventDefinition(value = "RequestGSTStartTaskGroup",
                          options = @VertxEventOptions(worker = false, workerPool = "request-gst-start-task-group-worker-pool", workerPoolSize = 1))
    public Uni<Void> handleRequestGSTStartTaskGroup(Message<UWEServerMessage> message)
    {
        log.trace("📨 RequestGSTStartTaskGroup received - starting GetProductionStatistics sweep");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // withTransaction commits when the inner Uni succeeds and rolls back when it fails, and
        // the reply is chosen only after that outcome.
        return sessionFactory.withTransaction(session -> processRequestGSTStartTaskGroup(session, message.body()))
                .onItem()
                .invoke(() ->
                        {
                            log.trace("✅ Successfully scheduled GetProductionStatistics tasks for enabled stations/graders/servers");
                            message.reply("success");
                        })
                .onFailure()
                .invoke(err ->
                        {
                            log.error("❌ Failed to schedule GetProductionStatistics tasks: {}", err.getMessage(), err);
                            message.fail(500, "RequestGSTStartTaskGroup - " + err.getMessage());
                        });
    }

    private Uni<Void> processRequestGSTStartTaskGroup(Mutiny.Session session, UWEServerMessage serverMessage)
    {
        // The session id comes from the inherited getSystemPackingSessionId, not from the message,
        // whose body is passed but not read.
        return packingSessionService.getSession(session, this.getSystemPackingSessionId())
                .chain(packingSession -> {
                    if (packingSession.getStatus() != PackingSessionStatus.PackingSessionStarted)
                    {
                        // Do not enqueue when packing session is not started
                        return Uni.createFrom().voidItem();
                    }
                    ServerSweepTimer sweepTimer = IGuiceContext.get(ServerSweepTimer.class);
                    // A sweep failure is logged here and then propagates, so the transaction rolls
                    // back and the handler replies 500.
                    return sweepTimer.getGSTSweepTaskGroupReactive(session)
                            .onFailure()
                            .invoke(err ->
                                            log.error("❌ Error during GST sweep enqueue: {}", err.getMessage(), err));
                });
    }
}
