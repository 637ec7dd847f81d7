/*
 * Resolves a request for IFarmService, raw or as IFarmService<?>, through the typed key
 * IFarmService<FarmService> to the FarmService class. The typed key is not exposed, so code
 * outside this module cannot inject it.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.FarmService;
import za.co.pelbeto.server.services.IFarmService;

public class FarmsBinder extends PrivateModule implements IGuiceModule<FarmsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IFarmService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IFarmService<FarmService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(FarmService.class);
        
        // The bind calls may come in any order, because Guice follows the links only after all
        // modules are configured.
        bind(IFarmService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IFarmService.class);
    }
}
