/*
 * Wires two services. Raw IPackingShedService and IPackingShedService<?> resolve through
 * IPackingShedService<PackingShedService> to PackingShedService, and ISeasonDataService is bound
 * to SimpleSeasonDataService. Only the raw and wildcard shed keys and the season-data interface
 * are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.PackingShedService;
import za.co.pelbeto.server.SimpleSeasonDataService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.ISeasonDataService;

public class PackingShedsBinder extends PrivateModule implements IGuiceModule<PackingShedsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IPackingShedService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IPackingShedService<PackingShedService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(PackingShedService.class);
        
        bind(IPackingShedService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IPackingShedService.class);

        // Singleton scope gives one SimpleSeasonDataService per injector, shared by every class
        // that injects ISeasonDataService.
        bind(ISeasonDataService.class)
                .to(SimpleSeasonDataService.class)
                .in(Scopes.SINGLETON);
        expose(ISeasonDataService.class);
    }
}
