/*
 * Links raw IReportingRegenerationService through IReportingRegenerationService<?> and
 * IReportingRegenerationService<ReportingRegenerationService> to ReportingRegenerationService. It
 * exposes all four keys, so outside code can inject the typed interface or the concrete class
 * directly.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.ReportingRegenerationService;
import za.co.pelbeto.server.services.IReportingRegenerationService;

public class ReportingRegenerationBinder extends PrivateModule implements IGuiceModule<ReportingRegenerationBinder>
{
    @Override
    protected void configure()
    {
        final Key<IReportingRegenerationService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        final Key<IReportingRegenerationService<ReportingRegenerationService>> serviceKey = Key.get(new TypeLiteral<>(){});

        bind(servicesKey)
                .to(serviceKey);

        bind(serviceKey)
                .to(ReportingRegenerationService.class);

        bind(IReportingRegenerationService.class)
                .to(servicesKey);

        // The concrete class must be bound in this module before it can be exposed, and without
        // this line the expose below fails when the injector is created.
        bind(ReportingRegenerationService.class);

        expose(servicesKey);
        expose(serviceKey);
        expose(IReportingRegenerationService.class);
        expose(ReportingRegenerationService.class);
    }
}
