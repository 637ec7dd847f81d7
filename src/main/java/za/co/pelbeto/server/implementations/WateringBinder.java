/*
 * Resolves raw IWateringService and IWateringService<?> through IWateringService<WateringService>
 * to WateringService, and exposes only the raw and wildcard keys to the parent injector.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.WateringService;
import za.co.pelbeto.server.services.IWateringService;

public class WateringBinder extends PrivateModule implements IGuiceModule<WateringBinder>
{
    @Override
    protected void configure()
    {
        final Key<IWateringService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IWateringService<WateringService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        // No scope is set here, so the lifetime of WateringService instances follows whatever the
        // class itself declares.
        bind(serviceKey)
                .to(WateringService.class);
        
        bind(IWateringService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IWateringService.class);
    }
}
