/*
 * Installs the grader master data as a system update at sortOrder 100, the first of the grader
 * updates. It resolves the grader system and its token, then creates the Grader resource item
 * type. It then creates every GraderClassifications constant, in declaration order, on one
 * sequential chain. The Grader constant is the root, with a null parent, and all the others hang
 * under it. The 26 constants plus the type make 27 writes, matching taskCount.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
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
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.GraderMasterResourceItemTypes;

/**
 * The grader system's master data: the grader resource item type and the grader classifications (a
 * grader's fields, its link to its server and its checksum links), all under Grader.
 */
@SortedUpdate(sortOrder = 100, taskCount = 27, force = false)
@Log4j2
public class GraderMasterInstall implements ISystemUpdate, IUWESystem
{
    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting GraderMasterInstall with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    logProgress("Grader System", "Installing the grader classifications and resource item type...");
                    return create(session, pair.getKey(), pair.getValue());
                })
                .replaceWith(true)
                .onFailure().invoke(error -> log.error("❌ GraderMasterInstall failed: {}", error.getMessage(), error));
    }

    private Uni<Void> create(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        // The type description is a literal here rather than a value taken from an enum.
        Uni<Void> chain = resourceItemService.createType(session, GraderMasterResourceItemTypes.Grader.name(), "A grader (scale station) of a server", system, identityToken);
        for (GraderClassifications classification : GraderClassifications.values())
        {
            // Each step waits for the one before it, so with Grader first in the enum the parent
            // exists before any child is created. A failing step stops the rest of the chain, and
            // the whole update fails.
            chain = chain.chain(() -> classificationService.create(session, classification, system,
                    classification == GraderClassifications.Grader ? null : GraderClassifications.Grader, identityToken)).replaceWithVoid();
        }
        return chain;
    }
}
