/*
 * Chains raw IPackingSessionService through IPackingSessionService<?> and
 * IPackingSessionService<PackingSessionService> to PackingSessionService. It exposes all four
 * keys, including the typed key and the concrete class.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.PackingSessionService;
import za.co.pelbeto.server.services.IPackingSessionService;

public class PackingSessionsBinder extends PrivateModule implements IGuiceModule<PackingSessionsBinder>
{
    @Override
    protected void configure()
    {
        // The type arguments are written out on the TypeLiteral rather than inferred, and the
        // resulting keys are the same.
        final Key<IPackingSessionService<?>> servicesKey = Key.get(new TypeLiteral<IPackingSessionService<?>>(){});
        final Key<IPackingSessionService<PackingSessionService>> serviceKey = Key.get(new TypeLiteral<IPackingSessionService<PackingSessionService>>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(PackingSessionService.class);
        
        bind(IPackingSessionService.class)
                .to(servicesKey);
        
        // This untargetted binding of the concrete class is needed because a private module can
        // only expose keys it binds itself.
        bind(PackingSessionService.class);

        expose(servicesKey);
        expose(serviceKey);
        expose(IPackingSessionService.class);
        expose(PackingSessionService.class);
    }
}
