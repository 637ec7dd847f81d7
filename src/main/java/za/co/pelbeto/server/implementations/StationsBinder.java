/*
 * Chains raw IStationService and IStationService<?> through IStationService<StationService> to
 * StationService, and exposes only the raw and wildcard keys.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.StationService;
import za.co.pelbeto.server.services.IStationService;

public class StationsBinder extends PrivateModule implements IGuiceModule<StationsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IStationService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IStationService<StationService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(StationService.class);
        
        // Raw-type injection points resolve here first, then follow the wildcard and typed links
        // down to the StationService class.
        bind(IStationService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IStationService.class);
    }
}
