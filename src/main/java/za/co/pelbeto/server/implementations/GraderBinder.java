/*
 * Chains raw IGraderService to IGraderService<?>, then to IGraderService<GraderService>, then to
 * GraderService, with no scope set here.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.GraderService;
import za.co.pelbeto.server.services.IGraderService;

public class GraderBinder extends PrivateModule implements IGuiceModule<GraderBinder>
{
    @Override
    protected void configure()
    {
        final Key<IGraderService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IGraderService<GraderService>> serviceKey = Key.get(new TypeLiteral<>(){});

        bind(servicesKey)
                .to(serviceKey);

        bind(serviceKey)
                .to(GraderService.class);

        bind(IGraderService.class)
                .to(servicesKey);

        // Only exposed keys are visible outside this private module, so
        // IGraderService<GraderService> can be injected only by bindings inside it.
        expose(servicesKey);
        expose(IGraderService.class);
    }
}
