/*
 * Private Guice module whose configure step binds nothing. It only sets a fixed application
 * enterprise name on the shared ActivityMaster configuration.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.google.inject.PrivateModule;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.client.services.lifecycle.IGuiceModule;

public class BarcodeServerBinder extends PrivateModule implements IGuiceModule<BarcodeServerBinder> {
    @Override
    protected void configure() {
        ActivityMasterConfiguration.get()
                                   .setApplicationEnterpriseName("PelbeTo");
    }
}
