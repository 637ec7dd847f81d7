/*
 * Links raw ICultivarService to ICultivarService<?>, then to ICultivarService<CultivarService>,
 * then to CultivarService. Only the raw and wildcard keys are exposed to the parent injector.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.CultivarService;
import za.co.pelbeto.server.services.ICultivarService;

public class CultivarsBinder extends PrivateModule implements IGuiceModule<CultivarsBinder>
{
    @Override
    protected void configure()
    {
        // The anonymous TypeLiteral subclass takes its type from the Key target, which keeps the
        // generic argument that a plain class literal would lose.
        final Key<ICultivarService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<ICultivarService<CultivarService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(CultivarService.class);
        
        bind(ICultivarService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(ICultivarService.class);
    }
}
