/*
 * Tells Guice module scanning to include the za.co.pelbeto.barcode.batch.server package, returning
 * a new one-element set on each call.
 */
package za.co.pelbeto.barcode.batch.server.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class BarcodeBatchActionsPackagesScanInclude
        implements IGuiceScanModuleInclusions<BarcodeBatchActionsPackagesScanInclude>
{

    /**
     * Include all barcode-specific packages for proper module scanning.
     */
    @Override
    public @NotNull Set<String> includeModules() {
        Set<String> includes = new HashSet<>();
        includes.add("za.co.pelbeto.barcode.batch.server");
        return includes;

    }
}
