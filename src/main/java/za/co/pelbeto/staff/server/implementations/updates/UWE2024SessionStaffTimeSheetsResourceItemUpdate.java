/*
 * Builds one stored resource item per packing session that holds that session's staff timesheets
 * as a JSON byte blob, as part of the system updates run against an enterprise. The update first
 * makes sure the classification and the resource item type exist, then walks every farm, each
 * farm's packing sheds, each shed's system session metadata and finally each packing session.
 * Every level is built as a list of lazy Uni tasks and run one after another through
 * runSequentially, all on the one Mutiny session passed in. Sessions that already carry a
 * timesheets resource id are skipped, so a repeated run only fills the gaps.
 */
package za.co.pelbeto.staff.server.implementations.updates;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * System update that stores session staff timesheets as resource items, driven through
 * update(session, enterprise) and working with the injected services below.
 */
@SortedUpdate(sortOrder = 810,taskCount = 5,force = false)
@Log4j2
public class UWE2024SessionStaffTimeSheetsResourceItemUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IResourceItemService<?> resourceItemService;
    @Inject
    private IClassificationService<?> classificationService;
    @Inject
    private IPackingSessionService<?> packingSessionService;
    @Inject
    private IStaffTimesheetService<?> timesheetService;
    @Inject
    private ISessionMetaDataService sessionMetaDataService;
    
    
    
    /**
     * Folds the tasks into one Uni that runs them strictly in order: each task is subscribed only
     * after the one before it has completed. A null or empty list gives an already-completed Uni.
     * If a task fails, the tasks after it never start and the returned Uni fails with that error.
     */
    private Uni<Void> runSequentially(List<Uni<Void>> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            log.debug("Nothing to run – empty task list for sequential execution");
            return Uni.createFrom().voidItem();
        }

        // Chain the tasks one after another
        Uni<Void> chain = Uni.createFrom().voidItem();
        for (Uni<Void> task : tasks) {
            // A Mutiny Uni is lazy, so building the task list up front starts nothing; each task
            // only subscribes when the chain reaches it.
            chain = chain.chain(() -> task);
        }
        
        return chain;
    }
    
    /**
     * Resolves the grader system and its identity token, then runs the steps in order:
     * classifications, resource type, then farm processing. It emits true once everything
     * completes; any failure is logged and still passed on to the caller.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("🚀 Starting Session Staff Timesheets Resource Item Update with session: {}", session.hashCode());
        logProgress("Staff Update", "Create Timesheets Resource Item.....");
        
        
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .chain(identityToken -> {
                            log.debug("📋 Creating staff timesheets resource item classifications and types with session: {}", session.hashCode());
                            
                            // The farm and staff services are fetched from the Guice context at
                            // run time instead of being injected fields; the staff service is only
                            // passed along and is not used further down.
                            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                            
                            // Create classifications and types first
                            return createClassifications(session, system, identityToken)
                                    .chain(() -> createResourceTypes(session, system, identityToken))
                                    .chain(() -> processFarms(session, farmService,staffService, system, identityToken))
                                    .onItem().invoke(() -> {
                                        log.info("✅ Session Staff Timesheets Resource Item Update completed successfully");
                                        logProgress("Staff Update", "Finished caching the session staff timesheets into a resource item");
                                    })
                                    .onFailure().invoke(err -> log.error("❌ Error in Session Staff Timesheets Resource Item Update", err))
                                    .replaceWith(true);
                        }));
    }
    
    /**
     * Registers the SessionStaffTimesheetsResourceItem classification under the
     * StaffTimeSheetsClassifications parent for the grader system, authorised by the single
     * identity token. The service's result is dropped.
     */
    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheets resource item classifications with session: {}", session.hashCode());
        
        return classificationService.create(session, StaffClassifications.SessionStaffTimesheetsResourceItem, system,
                StaffClassifications.StaffTimeSheetsClassifications, new UUID[]{identityToken}).replaceWithVoid();
    }
    
    /**
     * Registers the resource item type whose name is the same enum name that
     * processSessionTimesheets later passes to resourceItemService.create, so the two names must
     * stay in step.
     */
    private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheets resource item types with session: {}", session.hashCode());
        
        return resourceItemService.createType(session, StaffClassifications.SessionStaffTimesheetsResourceItem.name(),
                "Time Sheet Resource Item for a Session", system, new UUID[]{identityToken}).replaceWithVoid();
    }
    
    /**
     * Loads the farm id-to-name map, then builds one task per farm that reloads the full farm and
     * runs its packing sheds one by one. The farm tasks themselves also run one at a time, so
     * every load shares the one Mutiny session without overlapping.
     */
    private Uni<Void> processFarms(Mutiny.Session session, IFarmService<?> farmService, IStaffService<?> staffService, ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏡 Processing farms with session: {}", session.hashCode());
        
        return farmService.farmIdToNameMap(session)
                .chain(uuidStringMap -> {
                    List<Uni<Void>> farmProcessingUnis = new ArrayList<>();
                    
                    for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet()) {
                        UUID farmId = entry.getKey();
                        String farmName = entry.getValue();
                        
                        Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
                                .chain(farm -> {
                                    // A farm id from the map that no longer resolves is skipped
                                    // quietly, without failing the whole update.
                                    if (farm == null) {
                                        log.debug("⚠️ Farm not found for ID: {}", farmId);
                                        return Uni.createFrom().voidItem();
                                    }
                                    
                                    log.debug("🏡 Processing farm: {}", farmName);
                                    
                                    List<Uni<Void>> packingShedProcessingUnis = new ArrayList<>();
                                    for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                                        Uni<Void> packingShedProcessingUni = processPackingShed(session, farm, packingShed, system, identityToken);
                                        packingShedProcessingUnis.add(packingShedProcessingUni);
                                    }
                                    
                                    // A farm with no packing sheds finishes straight away.
                                    if (packingShedProcessingUnis.isEmpty()) {
                                        return Uni.createFrom().voidItem();
                                    }
                                    return runSequentially(packingShedProcessingUnis);
                                });
                        
                        farmProcessingUnis.add(farmProcessingUni);
                    }
                    
                    if (farmProcessingUnis.isEmpty()) {
                        return Uni.createFrom().voidItem();
                    }
                    
                    return runSequentially(farmProcessingUnis);
                });
    }
    
    /**
     * Fetches the session metadata for one packing shed and queues a task for each entry flagged
     * as a system session. A null or empty metadata list ends this shed with no work.
     */
    private Uni<Void> processPackingShed(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏢 Processing packing shed: {} for farm: {}", packingShed.getName(), farm.getName());
        
        return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(metadataList -> {
                    if (metadataList == null || metadataList.isEmpty()) {
                        log.debug("⚠️ No session metadata found for packing shed: {}", packingShed.getName());
                        return Uni.createFrom().voidItem();
                    }
                    
                    List<Uni<Void>> sessionMetadataProcessingUnis = new ArrayList<>();
                    for (PackingSessionMetaDataDTO metadata : metadataList) {
                        // Non-system metadata entries are left out. If every entry is filtered
                        // out, runSequentially receives an empty list and completes at once.
                        if (!metadata.isSystem()) {
                            continue;
                        }
                        
                        Uni<Void> sessionMetadataProcessingUni = processSessionMetadata(session, farm, packingShed, metadata, system, identityToken);
                        sessionMetadataProcessingUnis.add(sessionMetadataProcessingUni);
                    }
                    
                    return runSequentially(sessionMetadataProcessingUnis);
                });
    }
    
    /**
     * Loads the packing session named by the metadata. A missing session, or one that already has
     * a timesheets resource id, ends here, which keeps re-runs from creating a second resource for
     * the same session.
     */
    private Uni<Void> processSessionMetadata(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, PackingSessionMetaDataDTO metadata, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📊 Processing session metadata for session ID: {}", metadata.getPackingSessionId());
        log.info("🔄 Loading session for creating time sheets resources: {}", metadata.getPackingSessionId());
        
        return packingSessionService.getSession(session, metadata.getPackingSessionId())
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.debug("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
                        return Uni.createFrom().voidItem();
                    }
                    
                    // Check if timesheets resource already exists
                    if (packingSession.getTimeSheetsResourceId() != null) {
                        log.debug("⏩ Session already has timesheets resource ID: {}", packingSession.getReportName());
                        return Uni.createFrom().voidItem();
                    }
                    
                    return processSessionTimesheets(session, farm, packingShed, packingSession, system, identityToken);
                });
    }
    
    /**
     * Fetches the session's timesheet map, serialises it with writeValueAsBytes and stores the
     * bytes as a new resource item of the timesheets type.
     */
    private Uni<Void> processSessionTimesheets(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Processing session timesheets for session: {}", packingSession.getReportName());
        
        return timesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                .chain(sessionTimesheets -> {
                    byte[] json = writeValueAsBytes(sessionTimesheets);
                    // Each created resource item gets a fresh random UUID, so nothing here links
                    // the new item to its packing session except the check at the next run.
                    UUID uuid = UUID.randomUUID();
                    
                    return resourceItemService.create(session, StaffClassifications.SessionStaffTimesheetsResourceItem.name(),
                            uuid, "SessionTimesheetsList",
                            json,
                            system,
                            identityToken).replaceWithVoid();
                });
    }
    
}
