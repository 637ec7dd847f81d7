/*
 * Resolves raw IServerService and IServerService<?> through IServerService<ServerService> to
 * ServerService, and keeps the typed key private to this module.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.ServerService;
import za.co.pelbeto.server.services.IServerService;

public class ServersBinder extends PrivateModule implements IGuiceModule<ServersBinder>
{
    @Override
    protected void configure()
    {
        final Key<IServerService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IServerService<ServerService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(ServerService.class);
        
        // Resolving the raw key walks three links: from the raw type to the wildcard type, then to
        // the typed key, then to the ServerService class.
        bind(IServerService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IServerService.class);
    }
}
