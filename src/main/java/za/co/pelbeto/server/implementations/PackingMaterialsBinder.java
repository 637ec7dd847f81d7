/*
 * Links raw IPackingMaterialService to IPackingMaterialService<?>, that to
 * IPackingMaterialService<PackingMaterialService>, and that to PackingMaterialService. The raw and
 * wildcard keys are exposed, and the typed key is not.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.PackingMaterialService;
import za.co.pelbeto.server.services.IPackingMaterialService;

public class PackingMaterialsBinder extends PrivateModule implements IGuiceModule<PackingMaterialsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IPackingMaterialService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IPackingMaterialService<PackingMaterialService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(PackingMaterialService.class);
        
        // Without this raw-type binding, injection points that declare IPackingMaterialService
        // with no type argument would have no binding to resolve.
        bind(IPackingMaterialService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IPackingMaterialService.class);
    }
}
