/*
 * Wires the block service as a chain of linked keys. Raw IBlockService resolves to
 * IBlockService<?>, that resolves to IBlockService<BlockService>, and that resolves to the
 * BlockService class. Only the raw and wildcard keys are exposed, so the fully typed key stays
 * private to this module.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.BlockService;
import za.co.pelbeto.server.services.IBlockService;

public class BlocksBinder extends PrivateModule implements IGuiceModule<BlocksBinder>
{
    @Override
    protected void configure()
    {
        final Key<IBlockService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IBlockService<BlockService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(BlockService.class);
        
        bind(IBlockService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(IBlockService.class);
    }
}
