/*
 * Tells GuicedEE scanning to include the measurements server module by returning that one module
 * name.
 */
package za.co.pelbeto.measurements.server.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class MeasurementsPackagesScanInclude implements IGuiceScanModuleInclusions<MeasurementsPackagesScanInclude>
{
    @Override
    public @NotNull Set<String> includeModules()
    {
        // Each call builds a new mutable set that holds only this single name.
        Set<String> out = new HashSet<String>();
        out.add("za.co.pelbeto.measurements.server");
        return out;
    }
}
