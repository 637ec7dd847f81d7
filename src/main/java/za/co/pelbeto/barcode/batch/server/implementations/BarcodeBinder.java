/*
 * Binds IBarcodeService inside a private Guice module through a chain: the raw interface resolves
 * to the wildcard key, the wildcard key to the IBarcodeService<BarcodeService> key, and that key
 * to BarcodeService. Only the raw and wildcard keys are exposed outside the module.
 */
package za.co.pelbeto.barcode.batch.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.barcode.batch.server.BarcodeService;
import za.co.pelbeto.server.services.IBarcodeService;

public class BarcodeBinder
        extends PrivateModule
        implements IGuiceModule<BarcodeBinder> {
    @Override
    protected void configure() {

        var genericKey = Key.get(new TypeLiteral<IBarcodeService<?>>() {
        });

        var realKey = Key.get(new TypeLiteral<IBarcodeService<BarcodeService>>() {
        });
        bind(genericKey).to(realKey);
        bind(realKey).to(BarcodeService.class);
        bind(IBarcodeService.class).to(genericKey);
        expose(genericKey);
        expose(IBarcodeService.class);

    }

}
