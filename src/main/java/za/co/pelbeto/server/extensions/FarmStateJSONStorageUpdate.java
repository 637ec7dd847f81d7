/*
 * Installs, as a system update at sortOrder 400, the FarmState resource item type and the farm
 * setting classifications. After resolving the grader system and its token, it creates the
 * FarmState type first. It then walks FarmClassifications in declaration order and creates each
 * constant except StaffSessionState and MeasurementsState, which FarmStaffStatesJSONUpdate
 * installs at 500. FarmClassifications itself gets no parent, and every other constant is created
 * under it, so that parent exists before the staff update uses it.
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
import za.co.pelbeto.server.dbfields.FarmClassifications;

/**
 * The farm of the grader system: its settings (the classifications under FarmClassifications that
 * a farm party carries) and the FarmState resource item type that keeps the farm's JSON.
 */
@SortedUpdate(sortOrder = 400, taskCount = 18, force = false)
@Log4j2
public class FarmStateJSONStorageUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting FarmStateJSONStorageUpdate with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    logProgress("Grader System", "Installing the farm settings and the farm state storage...");
                    return create(session, pair.getKey(), pair.getValue());
                })
                .replaceWith(true)
                .onFailure().invoke(error -> log.error("❌ FarmStateJSONStorageUpdate failed: {}", error.getMessage(), error));
    }

    private Uni<Void> create(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        // The type name comes from FarmState.name(). FarmState is not excluded in the loop below,
        // so it is also created as a classification under FarmClassifications.
        Uni<Void> chain = resourceItemService.createType(session, FarmClassifications.FarmState.name(), FarmClassifications.FarmState.classificationDescription(), system, identityToken);
        for (FarmClassifications classification : FarmClassifications.values())
        {
            // The two constants are excluded by identity and left to FarmStaffStatesJSONUpdate,
            // which pairs each with a resource item type.
            if (classification != FarmClassifications.StaffSessionState && classification != FarmClassifications.MeasurementsState)
            {
                // The FarmClassifications constant gets a null parent, and all others get it as
                // their parent. The chain follows enum order, so keeping FarmClassifications first
                // in that enum creates the parent before its children.
                chain = chain.chain(() -> classificationService.create(session, classification, system,
                        classification == FarmClassifications.FarmClassifications ? null : FarmClassifications.FarmClassifications, identityToken)).replaceWithVoid();
            }
        }
        return chain;
    }
}
