/*
 * Creates the watering classifications for the "GraderSystem" system. update looks up the system
 * and identity token and passes them to createClassifications, which makes four
 * classificationService.create calls in order on one session. FarmClassifications (null fourth
 * argument) and BlockClassifications (passing FarmClassifications) come first. FarmWateringSystems
 * and BlockWateringSystem therefore refer to entries already created earlier in the same chain.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.BlockClassifications;
import za.co.pelbeto.server.dbfields.FarmClassifications;

@SortedUpdate(sortOrder = 868, taskCount = 4, force = false)
@Log4j2
public class UWE2026WateringClassificationsUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Guice-injected; used for each of the four creates.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Completes with true after the fourth create. There is no failure handler here, so errors
     * from the lookup or a create reach the caller unchanged.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE 2026 Watering Classifications Update with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> createClassifications(session, pair.getKey(), pair.getValue()))
                .replaceWith(true);
    }

    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating watering classifications with session: {}", session.hashCode());
        // Every create except FarmWateringSystems also appears in the block update's chain; what
        // create does with an existing entry is decided by the classification service. Each step
        // waits for the previous one, and onFailure().invoke logs without recovering.
        return classificationService.create(session, FarmClassifications.FarmClassifications, system, null, identityToken)
                .chain(() -> classificationService.create(session, FarmClassifications.FarmWateringSystems, system, FarmClassifications.FarmClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockClassifications, system, FarmClassifications.FarmClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockWateringSystem, system, BlockClassifications.BlockClassifications, identityToken))
                .replaceWithVoid()
                .onFailure().invoke(error -> log.error("❌ Error creating watering classifications", error));
    }
}
