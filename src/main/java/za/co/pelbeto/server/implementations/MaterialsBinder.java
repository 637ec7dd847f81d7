/*
 * Maps raw IMaterialsService and IMaterialsService<?> through IMaterialsService<MaterialsService>
 * onto MaterialsService, and exposes only the first two keys.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.MaterialsService;
import za.co.pelbeto.server.services.IMaterialsService;

public class MaterialsBinder extends PrivateModule implements IGuiceModule<MaterialsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IMaterialsService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IMaterialsService<MaterialsService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        // No scope is given here, so the class itself decides how many MaterialsService instances
        // exist, not this binding.
        bind(serviceKey)
                .to(MaterialsService.class);
        
        bind(IMaterialsService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IMaterialsService.class);
    }
}
