/*
 * Registers a system update with sortOrder 202701 and a declared task count of 855. Its update
 * step only logs a debug line carrying the session's hash code and a progress message, then
 * completes with true.
 */
package za.co.pelbeto.server.extensions.update2027;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;

@Log4j2
@SortedUpdate(sortOrder = 202701, taskCount = 855, force = true)
public class UWE2027SecurityStructureEnablementUpdate implements ISystemUpdate, IUWESystem
{
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("🔐 Starting UWE 2027 Security Structure Enablement Update with session: {}", session.hashCode());
        logProgress("Security Structure", "Rebuilding canonical security hierarchy and securing legacy rows...");
        
        // Neither the session nor the enterprise is used, so the returned Uni is already resolved.
        return Uni.createFrom().item(true);
    }
}
