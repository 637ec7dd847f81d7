/*
 * Handles "RequestGSTStopTaskGroup" by setting the ServerSweepTimer's started flag to false inside
 * a database transaction, then replying "success", or failing the message with code 500 and the
 * error message.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.server.senders.ServerSweepTimer;

@Log4j2
public class RequestGSTStopTaskGroupListener extends DefaultMessageServerListener
{
    @VertxEventDefinition(value = "RequestGSTStopTaskGroup",
                          options = @VertxEventOptions(worker = false))
    public Uni<Void> handleRequestGSTStopTaskGroup(Message<UWEServerMessage> message)
    {
        log.trace("📨 RequestGSTStopTaskGroup received - stopping GST sweep");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The transaction commits only if setStartedReactive succeeds. Otherwise it rolls back and
        // the failure path replies 500.
        return sessionFactory.withTransaction(session -> processRequestGSTStopTaskGroup(session, message.body()))
                .onItem()
                .invoke(() ->
                        {
                            log.trace("✅ Successfully stopped GST sweep");
                            message.reply("success");
                        })
                .onFailure()
                .invoke(err ->
                        {
                            log.error("❌ Failed to stop GST sweep: {}", err.getMessage(), err);
                            message.fail(500, "RequestGSTStopTaskGroup - " + err.getMessage());
                        });
    }

    private Uni<Void> processRequestGSTStopTaskGroup(Mutiny.Session session, UWEServerMessage serverMessage)
    {
        ServerSweepTimer sweepTimer = IGuiceContext.get(ServerSweepTimer.class);
        // replaceWithVoid discards whatever setStartedReactive emits, so the handler only learns
        // whether the call succeeded.
        return sweepTimer.setStartedReactive(session, false)
                .replaceWithVoid();
    }
}
