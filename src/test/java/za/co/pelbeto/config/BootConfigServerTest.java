package za.co.pelbeto.config;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventPublisher;
import com.guicedee.vertx.spi.VertXPreStartup;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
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
		// watched on its way out: the scanner start consumer takes it, as at every start
		Handler<DeliveryContext<Object>> hookWatch = c -> {
			if (c.message().address().equals("StartScannerComPort"))
			{
				hook.complete(c.message().body());
			}
			c.next();
		};
		VertXPreStartup.getVertx().eventBus().addOutboundInterceptor(hookWatch);

		BootConfigServer.main(new String[0]);
		Injector injector = GuiceContext.instance().inject();

		// the post-startup hook of the barcode server sent its start message
		assertInstanceOf(UWEServerMessage.class, hook.get(30, TimeUnit.SECONDS));
		VertXPreStartup.getVertx().eventBus().removeOutboundInterceptor(hookWatch);
		// the publisher that DeleteScannerListener injects is bound to its address
		var key = Key.get(new TypeLiteral<VertxEventPublisher<FarmIdentifiableAction<?>>>() {}, Names.named("FarmUpdate"));
		assertEquals("FarmUpdate", injector.getInstance(key).getAddress());
		// DeleteScannerListener consumes its address: a message without a port is answered with a failure
		Throwable answer = VertXPreStartup.getVertx().eventBus().request("DeleteScanner", new UWEServerMessage())
		                                  .toCompletionStage().toCompletableFuture()
		                                  .handle((ok, err) -> err).get(30, TimeUnit.SECONDS);
		ReplyException reply = assertInstanceOf(ReplyException.class, answer);
		assertEquals(ReplyFailure.RECIPIENT_FAILURE, reply.failureType());
	}
}
