/*
 * Supplies the dashboards module name so it is included in Guice classpath scanning.
 */
package za.co.pelbeto.dashboards.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import java.util.Set;

@SuppressWarnings("unused")
public class DashboardsScanModule implements IGuiceScanModuleInclusions<DashboardsScanModule> {
    @Override
    public Set<String> includeModules() {
        // Set.of returns an immutable set holding just this one module name.
        return Set.of("za.co.pelbeto.dashboards");
    }
}
