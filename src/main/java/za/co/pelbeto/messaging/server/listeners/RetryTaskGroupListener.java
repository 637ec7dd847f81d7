/*
 * Handles "RetryTaskGroup" by asking the shared multi-port sender to retry its last failures,
 * synchronously on the handling thread.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import za.co.pelbeto.constants.actions.UWEServerMessage;

public class RetryTaskGroupListener extends DefaultMessageServerListener
{
    @VertxEventDefinition(value = "RetryTaskGroup", options = @VertxEventOptions(worker = false, workerPool = "retry-task-group-worker-pool", workerPoolSize = 1))
    public Uni<Void> handleRetryTaskGroup(Message<UWEServerMessage> message)
    {
        try
        {
            // The retry runs before the Uni is built, and no reply is sent on success.
            MultiTimedComPortSender.getInstance()
                    .retryLastFailures();
            return Uni.createFrom().voidItem();
        }
        catch (Exception e)
        {
            // On an exception, the message is failed with code 500 and the exception is rethrown
            // wrapped, so it escapes the method instead of being returned as a failed Uni.
            message.fail(500, "RetryTaskGroup - " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
