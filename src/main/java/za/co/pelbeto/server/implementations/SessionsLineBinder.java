/*
 * Links raw ISessionLineService to ISessionLineService<?>, that to
 * ISessionLineService<SessionLineService>, and that to SessionLineService. The raw and wildcard
 * keys are exposed, and the typed one is not.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.SessionLineService;
import za.co.pelbeto.server.services.ISessionLineService;

public class SessionsLineBinder extends PrivateModule implements IGuiceModule<SessionsLineBinder>
{
    @Override
    protected void configure()
    {
        final Key<ISessionLineService<?>> servicesKey = Key.get(new TypeLiteral<>(){});
        // Outside this module this typed key has no binding, so callers outside it must ask for
        // the raw or wildcard form.
        final Key<ISessionLineService<SessionLineService>> serviceKey = Key.get(new TypeLiteral<>(){});
        
        bind(servicesKey)
                .to(serviceKey);
        
        bind(serviceKey)
                .to(SessionLineService.class);
        
        bind(ISessionLineService.class)
                .to(servicesKey);

        expose(servicesKey);
        expose(ISessionLineService.class);
    }
}
