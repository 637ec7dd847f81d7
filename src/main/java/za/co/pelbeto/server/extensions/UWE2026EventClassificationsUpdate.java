/*
 * Adds three classifications for the "GraderSystem" system, each passing
 * PackingSessionClassifications.MeasurementUnit as its fourth argument. update looks up the system
 * and identity token and reports progress. createClassifications then makes the three
 * classificationService.create calls in sequence on one session. Unlike the block, cultivar and
 * watering chains, this chain does not start by creating the entry its creates refer to, and
 * MeasurementUnit is not created anywhere in it.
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
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

@SortedUpdate(sortOrder = 866, taskCount = 3, force = false)
@Log4j2
public class UWE2026EventClassificationsUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Field injected by Guice; shared by all three create calls.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Completes with true only after all three creates; a failure from the lookup or any create
     * reaches the caller as a failed Uni.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE 2026 Event Classifications Update with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();
                    // logProgress is a default method from one of the implemented interfaces and
                    // is called only after both the system and the token have resolved. Its label
                    // here is "Grader System", where the block update uses "Block System".
                    logProgress("Grader System", "Installing New Event Classifications...");
                    return createClassifications(session, system, identityToken);
                }).replaceWith(true);
    }

    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating new event classifications with session: {}", session.hashCode());
        // Each step starts after the previous one finishes, so a failure on EventSessionLine skips
        // the other two creates. onFailure().invoke logs the error without recovering.
        return classificationService.create(session, PackingSessionClassifications.EventSessionLine, system, PackingSessionClassifications.MeasurementUnit, identityToken)
                .chain(() -> classificationService.create(session, PackingSessionClassifications.EventPackInstructionName, system, PackingSessionClassifications.MeasurementUnit, identityToken))
                .chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitPackInstructionUnitWeight, system, PackingSessionClassifications.MeasurementUnit, identityToken))
                .replaceWithVoid()
                .onFailure().invoke(error -> log.error("❌ Error creating new event classifications", error));
    }
}
