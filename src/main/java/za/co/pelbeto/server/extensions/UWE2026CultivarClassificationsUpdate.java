/*
 * Creates the cultivar classifications for the "GraderSystem" system. update looks up the system
 * and its identity token, then createClassifications makes seven classificationService.create
 * calls one after another on the same session. FarmClassifications comes first with a null fourth
 * argument, and CultivarClassifications passes FarmClassifications. The five Cultivar* fields each
 * pass CultivarClassifications, so every reference names an entry created earlier in the chain. A
 * failure at any step skips the rest, is logged, and fails the returned Uni.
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
import za.co.pelbeto.server.dbfields.CultivarClassifications;
import za.co.pelbeto.server.dbfields.FarmClassifications;

@SortedUpdate(sortOrder = 867, taskCount = 6, force = false)
@Log4j2
public class UWE2026CultivarClassificationsUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Field injected by Guice; every create call in this class uses it.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Completes with true after the last create; failures are not recovered here and reach the
     * caller as a failed Uni.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE 2026 Cultivar Classifications Update with session: {}", session.hashCode());
        // getISystemToken repeats the "GraderSystem" literal instead of using systemName. The Pair
        // then carries the system alongside the token into createClassifications.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> createClassifications(session, pair.getKey(), pair.getValue()))
                .replaceWith(true);
    }

    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating cultivar classifications with session: {}", session.hashCode());
        // This FarmClassifications create also appears in the block and watering updates; how
        // create treats an entry that already exists is left to the classification service. Each
        // later step waits for the one before it to finish.
        return classificationService.create(session, FarmClassifications.FarmClassifications, system, null, identityToken)
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarClassifications, system, FarmClassifications.FarmClassifications, identityToken))
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarName, system, CultivarClassifications.CultivarClassifications, identityToken))
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarVariety, system, CultivarClassifications.CultivarClassifications, identityToken))
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarRootstock, system, CultivarClassifications.CultivarClassifications, identityToken))
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarActive, system, CultivarClassifications.CultivarClassifications, identityToken))
                .chain(() -> classificationService.create(session, CultivarClassifications.CultivarNotes, system, CultivarClassifications.CultivarClassifications, identityToken))
                .replaceWithVoid()
                .onFailure().invoke(error -> log.error("❌ Error creating cultivar classifications", error));
    }
}
