/*
 * Adds the module za.co.pelbeto.web.dto to GuicedEE classpath scanning, so the scan picks up its
 * classes.
 */
package za.co.pelbeto.web.dto.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import java.util.Set;

public class ScanWebDtoInclusions implements IGuiceScanModuleInclusions<ScanWebDtoInclusions> {

    @Override
    public Set<String> includeModules() {
        return Set.of("za.co.pelbeto.web.dto");
    }

}
