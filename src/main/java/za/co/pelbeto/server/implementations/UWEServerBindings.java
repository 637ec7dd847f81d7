/*
 * A plain module whose configure is empty, so installing it adds no bindings.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.client.services.lifecycle.IGuiceModule;

public class UWEServerBindings extends AbstractModule implements IGuiceModule<UWEServerBindings>
{
    @Override
    protected void configure()
    {
    }
}
