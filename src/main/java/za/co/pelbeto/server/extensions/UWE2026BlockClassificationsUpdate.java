/*
 * Installs a tree of classifications for the system named "GraderSystem" in the given enterprise.
 * update first looks up that system and its identity token, carries both in a Pair, and passes
 * them to createClassifications. That method makes 26 classificationService.create calls strictly
 * one after another on the same session. The fourth argument of each create is either null, for
 * FarmClassifications, or an entry created earlier in the same chain, so the call order matters
 * when entries are added or moved. A failure at any step stops the chain, is logged, and fails the
 * Uni that update returns.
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
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;

/**
 * taskCount equals the number of create calls in createClassifications (26).
 */
@SortedUpdate(sortOrder = 865, taskCount = 26, force = false)
@Log4j2
public class UWE2026BlockClassificationsUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Completes with true once the last create has finished; it never completes with false,
     * because replaceWith only maps a successful item and a failure from any step reaches the
     * caller as a failed Uni.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        // The session hash code ties this log line to the matching one in createClassifications,
        // since both log the same session instance.
        log.debug("📋 Starting UWE 2026 Block Classifications Update with session: {}", session.hashCode());
        // The system name is supplied lazily, so the lookup starts only when the returned Uni is
        // subscribed. The token call below repeats the "GraderSystem" literal instead of using
        // systemName, so changing one does not change the other.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    // The Pair exists only because chain passes a single value forward: the key is
                    // the system from getISystem and the value is the token from getISystemToken.
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();

                    // logProgress is not declared in this class, so it is a default method of one
                    // of the implemented interfaces; it runs only after both the system and the
                    // token have resolved.
                    logProgress("Block System", "Installing New Block Classifications...");
                    return createClassifications(session, system, identityToken);
                }).replaceWith(true);
    }

    /**
     * Each .chain(() -> ...) ignores the previous item and starts the next create only after the
     * previous one completes, so no two creates overlap on the shared session.
     */
    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating new block classifications with session: {}", session.hashCode());
        // The first create passes null as its fourth argument. BlockClassifications then passes
        // FarmClassifications, and the 21 entries from BlockNumber to BlockFileNumber each pass
        // BlockClassifications. PackInstructionGroupClassifications passes FarmClassifications,
        // PackInstruction passes that group, and PackInstructionFileNumber passes PackInstruction.
        // replaceWithVoid drops the last create's result, and onFailure().invoke only logs, so the
        // error still reaches update.
        return classificationService.create(session, FarmClassifications.FarmClassifications, system, null, identityToken)
                .chain(() -> classificationService.create(session, BlockClassifications.BlockClassifications, system, FarmClassifications.FarmClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockNumber, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockYear, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockPlantYear, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockVariety, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockRootStock, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockBetweenRow, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockInRow, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockTotalStock, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockArea, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockWateringSystem, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockShade, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockBerryWeight, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockLowLimit, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockHighLimit, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockTareLowLimit, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockTareHighLimit, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockLockoutLowLimit, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockLockoutDelay, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockBerrySizeLow, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockBerrySizeHigh, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.BlockFileNumber, system, BlockClassifications.BlockClassifications, identityToken))
                .chain(() -> classificationService.create(session, BlockClassifications.PackInstructionGroupClassifications, system, FarmClassifications.FarmClassifications, identityToken))
                .chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstruction, system, BlockClassifications.PackInstructionGroupClassifications, identityToken))
                .chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionFileNumber, system, PackingInstructionsClassifications.PackInstruction, identityToken))
                .replaceWithVoid()
                .onFailure().invoke(error -> log.error("❌ Error creating new block classifications", error));
    }
}
