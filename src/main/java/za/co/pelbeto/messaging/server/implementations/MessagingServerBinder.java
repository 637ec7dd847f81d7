/*
 * Binds the server craft service inside a private Guice module and sets the application enterprise
 * name as a side effect of configuration.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.messaging.server.ServerCraftService;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

public class MessagingServerBinder extends PrivateModule implements IGuiceModule<MessagingServerBinder> {
    @Override
    protected void configure() {
        ActivityMasterConfiguration.get().setApplicationEnterpriseName("PelbeTo");
        Key<IServerCraftService<?>> genericKey = (Key.get(new TypeLiteral<IServerCraftService<?>>() {
        }));
        Key<IServerCraftService<ServerCraftService>> realKey = (Key.get(new TypeLiteral<IServerCraftService<ServerCraftService>>() {
        }));
        // The chain runs from the raw interface to the wildcard key, then to the
        // ServerCraftService-typed key, then to the concrete class, so all three resolve to
        // ServerCraftService. Only the raw and wildcard keys are exposed, which keeps the typed
        // key private.
        bind(genericKey).to(realKey);
        bind(realKey).to(ServerCraftService.class);
        bind(IServerCraftService.class).to(genericKey);
        expose(genericKey);
        expose(IServerCraftService.class);

    }
}
