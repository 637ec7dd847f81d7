package za.co.pelbeto.messaging.client.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the {@link IGuiceScanModuleInclusions} interface
 * that provides the list of module paths to be included during the Guice scanning phase.
 *
 * This class is specifically designed for the UWE messaging module and includes the base package
 * "za.co.pelbeto.messaging".
 */
public class MessagesPackagesScanInclude implements IGuiceScanModuleInclusions<MessagesPackagesScanInclude> {

    /**
     * Returns a set of module paths to be included in the scanning process.
     *
     * @return a {@link Set} of strings representing the module paths to include
     */
    @Override
    @NotNull
    public Set<String> includeModules() {
        // Only the base messaging package is listed. A new set is built on each call.
        Set<String> out = new HashSet<>();
        out.add("za.co.pelbeto.messaging");
        return out;
    }
}
