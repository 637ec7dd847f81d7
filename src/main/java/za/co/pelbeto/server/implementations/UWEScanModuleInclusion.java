package za.co.pelbeto.server.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

/**
 * Names the modules added to the scan; Set.of gives an immutable set and rejects null or repeated
 * names.
 */
public class UWEScanModuleInclusion implements IGuiceScanModuleInclusions<UWEScanModuleInclusion>
{
    @Override
    public @NotNull Set<String> includeModules()
    {
        return Set.of("za.co.pelbeto.server", "za.co.pelbeto.staff.server");
    }
}
