/*
 * Runs as an ordered system update that creates the resource item types for barcode results. Its
 * sortOrder of 300 places it after UWE2023Update at 200. It looks up the grader system and its
 * identity token, then chains one createType step per PackingSessionClassifications constant whose
 * name ends in BarcodeResults. Each step waits on the previous one. A failure is logged by invoke
 * and still propagates, so the update's Uni fails instead of yielding true.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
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
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

/**
 * The barcode module: the resource item types that hold the scanned (and intake scanned) barcode
 * results of a packing session, its lines and its stations.
 */
@SortedUpdate(sortOrder = 300, taskCount = 6, force = false)
@Log4j2
public class BarcodesModuleUpdateInstall implements ISystemUpdate, IUWESystem
{
    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting BarcodesModuleUpdateInstall with session: {}", session.hashCode());
        // The system name is a literal here and again in the token lookup. Both equal
        // GraderSystem.GraderSystemName, the name under which the system is registered.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    logProgress("Grader System", "Installing the barcode result types...");
                    return create(session, pair.getKey(), pair.getValue());
                })
                .replaceWith(true)
                .onFailure().invoke(error -> log.error("❌ BarcodesModuleUpdateInstall failed: {}", error.getMessage(), error));
    }

    /**
     * Builds the steps on a chain that starts from a void item. Each matching constant appends one
     * createType step, so the types are created one at a time, in enum order, on the same session.
     * If no constant matches, the Uni completes at once with no writes.
     */
    private Uni<Void> create(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        Uni<Void> chain = Uni.createFrom().voidItem();
        for (PackingSessionClassifications classification : PackingSessionClassifications.values())
        {
            // Matching is by suffix: only names ending in BarcodeResults are created here.
            // UWE2023Update skips every ArrangementXResourceItem name that contains Barcode, so a
            // Barcode name without this suffix is created by neither update.
            if (classification.name().endsWith("BarcodeResults"))
            {
                // The constant's name becomes the type name, and its classificationDescription()
                // becomes the type description.
                chain = chain.chain(() -> resourceItemService.createType(session, classification.name(), classification.classificationDescription(), system, identityToken));
            }
        }
        return chain;
    }
}
