/*
 * Tests the whole program's start through BootConfigServer.main. It watches outbound traffic to
 * check that the start-up hook sent its StartScannerComPorts message, then checks that the
 * DeleteScanner consumer is registered.
 */
package za.co.pelbeto.config;

import com.guicedee.vertx.spi.VertXPreStartup;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.constants.actions.UWEServerMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

// First of all test classes (junit-platform.properties): the hooks run once, at the first start of the context.
@Order(1)
class BootConfigServerTest
{
	@Test
	void startRegistersModulesHooksAndConsumers() throws Exception
	{
		CompletableFuture<Object> hook = new CompletableFuture<>();
		// watched on its way out to all scanners (its consumer is not in this tree), as at every start
		Handler<DeliveryContext<Object>> hookWatch = c -> {
			if (c.message().address().equals("StartScannerComPorts"))
			{
				hook.complete(c.message().body());
			}
			// Calling next lets the message go on to its consumer.
			c.next();
		};
		// Added before main, so the message sent during start-up cannot pass unseen.
		VertXPreStartup.getVertx().eventBus().addOutboundInterceptor(hookWatch);

		BootConfigServer.main(new String[0]);

		// the post-startup hook of the barcode server sent its start message
		assertInstanceOf(UWEServerMessage.class, hook.get(30, TimeUnit.SECONDS));
		// Removed so that later traffic no longer runs through it.
		VertXPreStartup.getVertx().eventBus().removeOutboundInterceptor(hookWatch);
		// DeleteScannerListener consumes its address: a message without a port is answered with a failure
		Throwable answer = VertXPreStartup.getVertx().eventBus().request("DeleteScanner", new UWEServerMessage())
		                                  .toCompletionStage().toCompletableFuture()
		                                  .handle((ok, err) -> err).get(30, TimeUnit.SECONDS);
		ReplyException reply = assertInstanceOf(ReplyException.class, answer);
		// RECIPIENT_FAILURE means a consumer took the message and failed it; with no consumer the
		// failure type would be NO_HANDLERS.
		assertEquals(ReplyFailure.RECIPIENT_FAILURE, reply.failureType());
	}
}
