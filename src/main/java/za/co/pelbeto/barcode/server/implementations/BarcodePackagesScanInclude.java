/*
 * Adds this server's package root to the GuicedEE module scan. Without it, the listeners and
 * startup hooks here would not be discovered.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class BarcodePackagesScanInclude
        implements IGuiceScanModuleInclusions<BarcodePackagesScanInclude> {
    @Override
    public @NotNull Set<String> includeModules() {
        // A fresh set is returned on each call.
        Set<String> out = new HashSet<>();
        out.add("za.co.pelbeto.barcode.server");
        return out;
    }
}
