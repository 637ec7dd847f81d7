/*
 * Guice private module whose configure is empty, so it binds and exposes nothing.
 */
package za.co.pelbeto.config.implementations;

import com.google.inject.PrivateModule;
import com.guicedee.client.services.lifecycle.IGuiceModule;

public class UWEConfigBinder extends PrivateModule implements IGuiceModule<UWEConfigBinder>
{
    @Override
    protected void configure()
    {
    }

}
