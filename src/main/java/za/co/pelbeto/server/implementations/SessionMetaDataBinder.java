/*
 * Binds ISessionMetaDataService to SimpleSessionMetaDataService with plain class keys, since the
 * interface takes no type argument. Both the interface and the concrete class are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.SimpleSessionMetaDataService;
import za.co.pelbeto.server.services.ISessionMetaDataService;

public class SessionMetaDataBinder extends PrivateModule implements IGuiceModule<SessionMetaDataBinder>
{
    @Override
    protected void configure()
    {
        final Key<ISessionMetaDataService> servicesKey = Key.get(ISessionMetaDataService.class);
        
        bind(servicesKey)
                .to(SimpleSessionMetaDataService.class);
        
        // A private module may only expose keys bound inside it, so the concrete class gets its
        // own binding here.
        bind(SimpleSessionMetaDataService.class);
        
        expose(servicesKey);
        expose(SimpleSessionMetaDataService.class);
        
        bind(ISessionMetaDataService.class)
                .to(SimpleSessionMetaDataService.class);
        
        expose(ISessionMetaDataService.class);
    }
}
