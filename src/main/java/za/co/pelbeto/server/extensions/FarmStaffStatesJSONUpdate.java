/*
 * Installs, as a system update, the staff timesheet root classification and two farm state keys.
 * Its sortOrder of 500 runs it after FarmStateJSONStorageUpdate at 400, which has already created
 * the FarmClassifications parent these keys go under. After resolving the grader system and its
 * token, it builds one sequential chain. The timesheet root comes first; then StaffSessionState
 * and MeasurementsState each get a classification followed by a resource item type of the same
 * name. FarmStateJSONStorageUpdate skips these two constants, so this class is their only
 * installer.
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
import za.co.pelbeto.server.dbfields.StaffClassifications;

/**
 * The staff and measurement states of a farm: their classifications and resource item types, and
 * StaffTimeSheetsClassifications, under which the staff updates put the timesheet classifications.
 */
@SortedUpdate(sortOrder = 500, taskCount = 5, force = false)
@Log4j2
public class FarmStaffStatesJSONUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting FarmStaffStatesJSONUpdate with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    logProgress("Grader System", "Installing the farm staff and measurement states...");
                    return create(session, pair.getKey(), pair.getValue());
                })
                .replaceWith(true)
                .onFailure().invoke(error -> log.error("❌ FarmStaffStatesJSONUpdate failed: {}", error.getMessage(), error));
    }

    private Uni<Void> create(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        // Root timesheet key, created with a null parent. replaceWithVoid drops its result so the
        // chain stays a Uni<Void>.
        Uni<Void> chain = classificationService.create(session, StaffClassifications.StaffTimeSheetsClassifications, system, null, identityToken).replaceWithVoid();
        // A fixed two-element array is used instead of values(), because
        // FarmStateJSONStorageUpdate installs the rest of FarmClassifications and skips exactly
        // these two.
        for (FarmClassifications classification : new FarmClassifications[]{FarmClassifications.StaffSessionState, FarmClassifications.MeasurementsState})
        {
            // Each constant adds two ordered steps: first the classification under
            // FarmClassifications, then the resource item type with the same name and description.
            // That makes 1 + 2 × 2 = 5 writes, the same as taskCount.
            chain = chain.chain(() -> classificationService.create(session, classification, system, FarmClassifications.FarmClassifications, identityToken))
                    .chain(() -> resourceItemService.createType(session, classification.name(), classification.classificationDescription(), system, identityToken));
        }
        return chain;
    }
}
