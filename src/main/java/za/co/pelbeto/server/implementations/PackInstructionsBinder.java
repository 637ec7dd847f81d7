/*
 * Resolves raw IPackInstructionService and IPackInstructionService<?> through
 * IPackInstructionService<PackInstructionService> to PackInstructionService. Each request walks
 * all three links, and only the raw and wildcard keys leave this private module.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.PackInstructionService;
import za.co.pelbeto.server.services.IPackInstructionService;

public class PackInstructionsBinder extends PrivateModule implements IGuiceModule<PackInstructionsBinder>
{
    @Override
    protected void configure()
    {
        final Key<IPackInstructionService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IPackInstructionService<PackInstructionService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        // This is the single place that names the concrete class, so swapping the implementation
        // means changing only this target.
        bind(serviceKey)
                .to(PackInstructionService.class);
        
        bind(IPackInstructionService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IPackInstructionService.class);
    }
}
