/*
 * Keeps the staff timesheets of each packing session as one JSON list in a resource item reached
 * through the REST client, with an in-memory map from session ID to the parsed list in front of
 * it. Reads go through getSessionTimeSheetsForSession or getSessionTimeSheetsMap. These return the
 * cached list, or fetch, parse and cache the bytes, creating a resource item when the session has
 * none or its item is not found. Writes copy the current list, change the copy and hand it to
 * updateCache, which swaps the cache entry and stores the whole list again. The query methods all
 * filter that one shared list.
 */
package za.co.pelbeto.staff.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.client.staff.SessionPackingStaffTimesheets;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Guice binds one instance, so the cache map below is shared by every caller of this service
 * within the injector, across all packing sessions.
 */
@Singleton
public class StaffTimesheetService implements IStaffTimesheetService<StaffTimesheetService>, IUWESystem
{
    private static final Logger log = LogManager.getLogger(StaffTimesheetService.class);
    /**
     * Supplies the packing session record, whose timesheets resource ID points at the stored JSON,
     * and creates that resource item through createNewSessionAssignedTimesheets; nearly every path
     * below starts by loading the session through it.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Cache keyed by packing session ID, holding the parsed list for that session. It is assigned
     * in setup, so it is null until Guice has run that method. An entry with an empty list counts
     * as a miss in getSessionTimeSheetsForSession but as a hit in getSessionTimeSheetsMap.
     */
    private Map<UUID, SessionPackingStaffTimesheets> sessionTimeSheets;

    /**
     * Every resource item and arrangement call in this class goes through this client under the
     * system name "GraderSystem".
     */
    @Inject
    private RestClients restClient;

    @Inject
    void setup()
    {
        sessionTimeSheets = new ConcurrentHashMap<>();
        log.trace("Created the staff timesheets shared lookup instance");
    }

    /**
     * Retrieves all staff timesheets for a session
     * Implements cache-miss recovery by attempting to create the resource if missing.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId) {
        // Serves a non-empty cached list directly. A missing entry, or one whose list is null or
        // empty, falls through to getSessionTimeSheetsMap. A NoResultException from that load is
        // recovered by toTimesheets, which reads the resource item again, creating it if needed,
        // but does not put the result into the cache; the next call for that session therefore
        // loads again.
        log.trace("🔍 Getting session timesheets for session: {} with session: {}", packingSessionId, session.hashCode());

        SessionPackingStaffTimesheets cached = sessionTimeSheets.get(packingSessionId);
        // The list returned is the cached instance itself, so a caller that changes it changes the
        // cache; the write methods below copy it before editing.
        if (cached != null && cached.getTimesheetList() != null && !cached.getTimesheetList().isEmpty()) {
            List<PackingStaffTimesheet> list = cached.getTimesheetList();
            log.trace("🧠 Returning {} cached timesheets for session: {} (no DB)", list.size(), packingSessionId);
            return Uni.createFrom().item(list);
        }

        log.trace("🧪 No cached timesheets for session: {}, fetching from resource/DB", packingSessionId);
        // Only NoResultException triggers the rebuild through toTimesheets. Any other failure,
        // such as the IllegalStateException raised for an invalid session or a parse error, is
        // logged by the last handler and reaches the caller unchanged.
        return getSessionTimeSheetsMap(session, packingSessionId)
                .onFailure(NoResultException.class)
                .recoverWithUni(err -> {
                    log.warn("❌ Failed to fetch timesheets on cache miss (NoResult) for session: {} — creating resource", packingSessionId);
                    return toTimesheets(session, packingSessionId);
                })
                .onFailure().invoke(err ->
                        log.error("❌ Failed to fetch timesheets on cache miss for session: {}", packingSessionId, err));
    }

    /**
     * Gets the session timesheets map with recovery logic to create storage if missing.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId){
        // Unlike the method above, any cached entry with a non-null list is returned, even an
        // empty one. On a miss the packing session is loaded and one of two paths runs: with a
        // timesheets resource ID the bytes are fetched and parsed, without one an item is created
        // and then read. Both paths put the parsed list in the cache. A NoResultException raised
        // anywhere in them reaches the handler at the end, which creates an item once more and
        // reads through toTimesheets.
        log.trace("🔍 Getting session timesheets map for session: {} with session: {}", packingSessionId, session.hashCode());

        SessionPackingStaffTimesheets cached = sessionTimeSheets.get(packingSessionId);
        if (cached != null && cached.getTimesheetList() != null) {
            // The cached list is handed out as is; the write methods copy it before changing
            // anything, and updateCache replaces the whole entry rather than editing the list.
            return Uni.createFrom().item(cached.getTimesheetList());
        }

        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession -> {
                    // A session that is absent or has no state ID is treated as invalid, and
                    // nothing is fetched or created for it.
                    if (packingSession == null || packingSession.getStateId() == null) {
                        IllegalStateException ise = new IllegalStateException(
                                "Invalid packing session: " + packingSessionId + " (null or missing stateId)");
                        log.warn("⚠️ {}", ise.getMessage());
                        // Returned as a failed Uni rather than thrown, so it travels through the
                        // failure handlers. Being an IllegalStateException, it passes the
                        // NoResultException recovery at the end of this method and reaches the
                        // caller.
                        return Uni.createFrom().failure(ise);
                    }

                    // If timesheets resource exists, read it
                    if (packingSession.getTimeSheetsResourceId() != null) {
                        log.trace("📋 Loading Time Sheets from resource for session: {}", packingSessionId);

                        // If the stored item is not found, a new one is created for the session,
                        // the session is reloaded to pick up the new resource ID, and that item is
                        // read. Other fetch failures are not recovered here and also skip the
                        // parse step below.
                        return restClient.getResourceItemData("GraderSystem", packingSession.getTimeSheetsResourceId())
                                .onFailure(NoResultException.class).recoverWithUni(error -> {
                                    log.warn("⚠️ Resource item not found for timesheet resource ID: {}", packingSession.getTimeSheetsResourceId());

                                    // Attempt to create the missing resource item
                                    IEnterpriseService<?> recoveryEnterpriseService = IGuiceContext.get(IEnterpriseService.class);
                                    // The enterprise is looked up by the application name, then
                                    // the "GraderSystem" token and system for that enterprise;
                                    // both are handed to createNewSessionAssignedTimesheets. The
                                    // same chain appears in each creation path of this class.
                                    return recoveryEnterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                            .chain(enterprise ->
                                                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                            .chain(identityToken ->
                                                                    IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                            .chain(system ->
                                                                                    packingSessionService.createNewSessionAssignedTimesheets(session,
                                                                                                            packingSession, system, identityToken)
                                                                                            .onFailure().invoke(err -> log.error("❌ Failed to create missing timesheet resource item for session: {}", packingSessionId, err))
                                                                                            .chain(() -> packingSessionService.getSession(session, packingSessionId))
                                                                                            .chain(refreshed -> {
                                                                                                // The new resource ID is read from the reloaded
                                                                                                // session, not from the packingSession captured by
                                                                                                // the outer lambda.
                                                                                                UUID tsResId = refreshed.getTimeSheetsResourceId();
                                                                                                if (tsResId == null) {
                                                                                                    log.warn("⚠️ Timesheet resource ID still null after creation for session: {}", packingSessionId);
                                                                                                    // Failing with NoResultException hands control to
                                                                                                    // the recovery at the end of this method, which
                                                                                                    // tries creating the item once more before reading
                                                                                                    // through toTimesheets.
                                                                                                    return Uni.createFrom().failure(new NoResultException("Timesheet resource ID not set after creation"));
                                                                                                }
                                                                                                return restClient.getResourceItemData("GraderSystem", tsResId);
                                                                                            })
                                                                            )
                                                            )
                                            );
                                })
                                .chain(data -> {
                                    try {
                                        // Absent or zero-length bytes are read as an empty JSON
                                        // array, so a new, empty resource item gives an empty list
                                        // rather than a parse error.
                                        if (data == null || data.length == 0) {
                                            data = "[]".getBytes(StandardCharsets.UTF_8);
                                        }

                                        //noinspection ConstantConditions

                                        List<PackingStaffTimesheet> timesheets = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                .readValue(data, new TypeReference<List<PackingStaffTimesheet>>() {
                                                });

                                        // The list is cached only after a successful parse, and
                                        // the cache holds the same list instance that is returned.
                                        sessionTimeSheets.put(packingSessionId, new SessionPackingStaffTimesheets()
                                                .setSessionId(packingSessionId)
                                                .setTimesheetList(timesheets));

                                        log.debug("✅ Loaded {} Timesheet entries for session: {}", timesheets.size(), packingSessionId);
                                        return Uni.createFrom().item(timesheets);

                                    } catch (Exception e) {
                                        // Unreadable content is not cached and fails the Uni, so
                                        // no empty list is handed to a later updateCache that would
                                        // overwrite the stored bytes.
                                        log.warn("⚠️ Error parsing timesheet data for session: {}", packingSessionId, e);
                                        UWEServerMessage serverMessage = new UWEServerMessage();
                                        serverMessage.setFarmId(packingSession.getFarmId());
                                        serverMessage.setPackshedId(packingSession.getPackshedId());
                                        serverMessage.setPackingSessionId(packingSessionId);
                                        // A Jackson parse error is not a NoResultException, so the
                                        // recovery at the end of this method lets it through to
                                        // the caller.
                                        return Uni.createFrom().failure(e);
                                    }
                                });
                    }

                    // No resource yet; create it and refresh
                    log.info("📋 No timesheet resource ID found, creating new timesheet resource for session: {}", packingSessionId);
                    // Reached only when the session has no timesheets resource ID. After creation
                    // the session is reloaded, and the resource ID is taken from that reloaded
                    // copy.
                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise ->
                                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                            .chain(identityToken ->
                                                    IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                            .chain(system ->
                                                                    packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                            .onFailure().invoke(err -> log.error("❌ Failed to create timesheet resource item for session: {}", packingSessionId, err))
                                                                            .chain(() -> packingSessionService.getSession(session, packingSessionId))
                                                                            .chain(refreshed -> {
                                                                                UUID tsResId = refreshed.getTimeSheetsResourceId();
                                                                                // Unlike the branch with an existing resource ID, a
                                                                                // missing ID after creation is not an error here. An
                                                                                // empty list is cached and returned, so later calls
                                                                                // hit the cache and no further creation is tried
                                                                                // until updateCache replaces the entry.
                                                                                if (tsResId == null) {
                                                                                    log.warn("⚠️ Timesheet resource ID still null after creation attempt for session: {}", packingSessionId);
                                                                                    List<PackingStaffTimesheet> emptyList = new java.util.ArrayList<>();
                                                                                    sessionTimeSheets.put(packingSessionId, new SessionPackingStaffTimesheets()
                                                                                            .setSessionId(packingSessionId)
                                                                                            .setTimesheetList(emptyList));
                                                                                    return Uni.createFrom().item(emptyList);
                                                                                }
                                                                                // This uses the same empty-bytes rule as the
                                                                                // branch above, but inside a synchronous map, and
                                                                                // parse errors here end in an empty cached list.
                                                                                return restClient.getResourceItemData("GraderSystem", tsResId)
                                                                                        .map(data -> {
                                                                                            try {
                                                                                                if (data == null || data.length == 0) {
                                                                                                    data = "[]".getBytes(StandardCharsets.UTF_8);
                                                                                                }
                                                                                                //noinspection ConstantConditions
                                                                                                List<PackingStaffTimesheet> timesheets = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                                        .readValue(data, new TypeReference<List<PackingStaffTimesheet>>() {
                                                                                                        });
                                                                                                // The newly read list is cached before being
                                                                                                // returned, as in the existing-item branch, so the
                                                                                                // next call for the session does not reach the
                                                                                                // resource.
                                                                                                sessionTimeSheets.put(packingSessionId, new SessionPackingStaffTimesheets()
                                                                                                        .setSessionId(packingSessionId)
                                                                                                        .setTimesheetList(timesheets));
                                                                                                log.info("✅ Loaded {} Timesheet entries for newly created resource on session: {}", timesheets.size(), packingSessionId);
                                                                                                return timesheets;
                                                                                            } catch (Exception e) {
                                                                                                // The fallback list is cached like a parsed one, so
                                                                                                // later reads and writes for this session start from
                                                                                                // an empty list.
                                                                                                log.warn("⚠️ Error parsing newly created timesheet resource data for session: {}", packingSessionId, e);
                                                                                                List<PackingStaffTimesheet> fallbackList = new java.util.ArrayList<>();
                                                                                                sessionTimeSheets.put(packingSessionId, new SessionPackingStaffTimesheets()
                                                                                                        .setSessionId(packingSessionId)
                                                                                                        .setTimesheetList(fallbackList));
                                                                                                return fallbackList;
                                                                                            }
                                                                                        });
                                                                            })
                                                            )
                                            )
                            );
                })
                // Add recovery for NoResultException from this method
                .onFailure(NoResultException.class).recoverWithUni(err -> {
                    // Reached by a NoResultException from anywhere above, including the missing-ID
                    // checks after creation. A resource item is created once more and toTimesheets
                    // then reads it. The list returned from here is not put in the cache, so the
                    // next call repeats the load.
                    log.warn("❌ Failed to load timesheets (NoResult) for session: {} — attempting to create resource", packingSessionId);
                    // The session is fetched afresh here, as this handler also covers a
                    // NoResultException raised by the first fetch, before the validity check was
                    // reached.
                    return packingSessionService.getSession(session, packingSessionId)
                            .chain(packingSession -> {
                                if (packingSession == null || packingSession.getStateId() == null) {
                                    return Uni.createFrom().failure(new IllegalStateException("Invalid packing session during recovery: " + packingSessionId));
                                }
                                IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                                return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                        .chain(enterprise ->
                                                IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                        .chain(identityToken ->
                                                                IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                        .chain(system ->
                                                                                packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                                        .onFailure().invoke(e ->
                                                                                                log.error("❌ Failed to create timesheet resource item during recovery for session: {}", packingSessionId, e))
                                                                                        .replaceWithVoid()
                                                                        )
                                                        )
                                        );
                            })
                            .chain(() -> toTimesheets(session, packingSessionId));
                });
    }

    /**
     * Updates the timesheet cache
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> updateCache(org.hibernate.reactive.mutiny.Mutiny.Session session, boolean update, UUID packingSessionId, List<PackingStaffTimesheet> timeSheets){
        // Replaces the cache entry first, then writes the list as JSON bytes to the session's
        // resource item, so the cache holds the new list even if the write fails. With no resource
        // ID an item is created and written. When writing to an existing item fails, for any
        // reason, a new item is created and the write tried once more. The Uni yields the same
        // list instance passed in.
        log.debug("🔄 Updating cache for session: {} with session: {}", packingSessionId, session.hashCode());

        // The caller's list is stored as is, so callers pass a fresh copy; createTimesheet,
        // updateTimesheet, removeTimesheet and removeTimeSheets each build one before calling
        // here. This put runs when updateCache is called, before the returned Uni is subscribed.
        sessionTimeSheets.put(packingSessionId, new SessionPackingStaffTimesheets()
                .setSessionId(packingSessionId)
                .setTimesheetList(timeSheets));

        // Persist to underlying resource
        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession -> {
                    // The list is serialised once before any branch, and these same bytes are sent
                    // by the first write and by any retry.
                    byte[] bytes = writeValueAsBytes(timeSheets);
                    // With no resource ID yet, the write goes to a newly created item, found by
                    // reloading the session. If the reload still has no ID, the Uni fails with
                    // NoResultException and only the cache holds the new list.
                    if (packingSession.getTimeSheetsResourceId() == null) {
                        log.warn("⚠️ No timesheets resource ID on session {} — creating a new one", packingSessionId);
                        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                .chain(system ->
                                                                        packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                                .onFailure().invoke(err -> log.error("❌ Failed to create missing timesheet resource item for session: {}", packingSessionId, err))
                                                                                .chain(() -> packingSessionService.getSession(session, packingSessionId))
                                                                                .chain(refreshed -> {
                                                                                    UUID tsResId = refreshed.getTimeSheetsResourceId();
                                                                                    if (tsResId == null) {
                                                                                        log.warn("⚠️ Timesheet resource ID still null after creation for session: {}", packingSessionId);
                                                                                        return Uni.createFrom().failure(new NoResultException("Timesheet resource ID not set after creation"));
                                                                                    }
                                                                                    // The update DTO names the new item's ID and carries
                                                                                    // the bytes serialised before branching.
                                                                                    ResourceItemUpdateDataDTO newUpdateDataDto = new ResourceItemUpdateDataDTO();
                                                                                    newUpdateDataDto.setResourceItemId(tsResId);
                                                                                    newUpdateDataDto.setData(bytes);
                                                                                    return restClient.updateResourceItemData("GraderSystem", newUpdateDataDto);
                                                                                })
                                                                )
                                                )
                                );
                    }
                    // The usual path: the existing item's data is replaced with the new bytes.
                    ResourceItemUpdateDataDTO updateDataDto = new ResourceItemUpdateDataDTO();
                    updateDataDto.setResourceItemId(packingSession.getTimeSheetsResourceId());
                    updateDataDto.setData(bytes);
                    return restClient.updateResourceItemData("GraderSystem", updateDataDto)
                            .onFailure().recoverWithUni(err -> {
                                log.warn("⚠️ Timesheets resource item update failed for session {} — recreating", packingSessionId);
                                IEnterpriseService<?> recoveryEnterpriseService = IGuiceContext.get(IEnterpriseService.class);
                                return recoveryEnterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                        .chain(enterprise ->
                                                IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                        .chain(identityToken ->
                                                                IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                        .chain(system ->
                                                                                packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                                        .onFailure().invoke(e -> log.error("❌ Failed to recreate timesheet resource item for session: {}", packingSessionId, e))
                                                                                        .chain(() -> packingSessionService.getSession(session, packingSessionId))
                                                                                        .chain(refreshed -> {
                                                                                            UUID tsResId = refreshed.getTimeSheetsResourceId();
                                                                                            if (tsResId == null) {
                                                                                                // A recreation that leaves no resource ID fails the
                                                                                                // Uni; the cache still holds the new list from the
                                                                                                // put at the start of the method.
                                                                                                return Uni.createFrom().failure(new NoResultException("Timesheet resource ID not set after recreation"));
                                                                                            }
                                                                                            ResourceItemUpdateDataDTO retryDto = new ResourceItemUpdateDataDTO();
                                                                                            retryDto.setResourceItemId(tsResId);
                                                                                            retryDto.setData(bytes);
                                                                                            return restClient.updateResourceItemData("GraderSystem", retryDto);
                                                                                        })
                                                                        )
                                                        )
                                        );
                            });
                }).replaceWith(timeSheets);
    }

    /**
     * Removes the timesheet entries matching the provided staff member and station number.
     * A null staff member or station number is not used as a criterion, so with both null every
     * entry of the session is removed.
     */
    @Override
    public Uni<Boolean> removeTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber){
        // Works on the list from getSessionTimeSheetsMap, so a cache miss loads or creates the
        // resource item as in any other read. It yields false when the session has no entries or
        // none match, without writing anything. Otherwise the filtered copy is stored through
        // updateCache and the Uni yields true.
        log.debug("🗑️ Removing timesheets for session: {}, staff: {}, station: {} with session: {}", packingSessionId, packingStaffNumber, stationNumber, session.hashCode());

        return getSessionTimeSheetsMap(session, packingSessionId)
                .chain(timesheets -> {
                    if (timesheets == null || timesheets.isEmpty()) {
                        log.warn("⚠️ No timesheets found for session: {}", packingSessionId);
                        // A null or empty list yields false, and neither the cache nor the
                        // resource item is touched.
                        return Uni.createFrom().item(false);
                    }

                    // An entry is removed when it matches every criterion that was given. Example:
                    // staff 5 with station 2 removes staff 5's entries at station 2; staff 5 with
                    // a null station removes all of staff 5's entries.
                    List<PackingStaffTimesheet> filteredTimesheets = timesheets.stream()
                            .filter(timesheet -> !((packingStaffNumber == null || packingStaffNumber.equals(timesheet.getStaffMemberNumber()))
                                                   && (stationNumber == null || stationNumber.equals(timesheet.getStationNumber()))))
                            .collect(Collectors.toList());

                    // The filter builds a new list, so equal sizes mean nothing matched and there
                    // is nothing to store.
                    if (filteredTimesheets.size() == timesheets.size()) {
                        log.debug("✅ No timesheets matched removal criteria for session: {}", packingSessionId);
                        return Uni.createFrom().item(false);
                    }

                    // The filtered list is a new instance, so handing it to updateCache leaves the
                    // list held by the earlier cache entry unchanged.
                    return updateCache(session, true, packingSessionId, filteredTimesheets)
                            .map(updated -> {
                                log.info("✅ Removed timesheets for session: {}, staff: {}, station: {}", packingSessionId, packingStaffNumber, stationNumber);
                                // The Uni yields true once updateCache has finished; a failed
                                // write fails the Uni instead of yielding false.
                                return true;
                            });
                })
                .onFailure().invoke(err ->
                        log.error("❌ Error removing timesheets for session: {}, staff: {}, station: {}", packingSessionId, packingStaffNumber, stationNumber, err));
    }

    /**
     * Fills in the timesheet's identity and staff fields, creates an arrangement for it through
     * REST, then appends it to the session's cached list and stores the list. The timesheet passed
     * in is changed in place and is the instance the Uni yields. Setup of the timesheet and the
     * DTO happens when the method is called; the REST call and cache change happen on
     * subscription.
     */
    @Override
    public Uni<PackingStaffTimesheet> createTimesheet(org.hibernate.reactive.mutiny.Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?,?> createdBy, ISystems<?,?> system, UUID ... identityToken) {
        log.debug("📝 Creating timesheet for staff: {}, station: {}, session: {}, start: {}, end: {} with session: {}",
                packingStaff.getStaffId(), station.getId(), packingSession.getId(),
                timesheet.getStartDateTime(), timesheet.getEndDateTime(), session.hashCode());

        // A timesheet with no ID gets a random one; an existing ID survives the string round trip
        // unchanged, so the arrangement key and the list entry share the same ID.
        String key = timesheet.getId() == null ? UUID.randomUUID().toString() : timesheet.getId().toString();
        timesheet.setId(UUID.fromString(key));
        // Session ID, staff name and staff number always come from the arguments, overwriting any
        // values already on the timesheet.
        timesheet.setPackingSessionId(packingSession.getId());
        timesheet.setPackingStaffName(packingStaff.getFullName());
        timesheet.setStaffMemberNumber(packingStaff.getStaffId());
        // A station number already on the timesheet wins over the station passed in.
        if (timesheet.getStationNumber() == null)
            timesheet.setStationNumber(station.getStationNumber());
        // An open-ended timesheet gets an end one year from now, so the query methods, which
        // require the end to be after the given time, treat it as still open.
        if (timesheet.getEndDateTime() == null)
            timesheet.setEndDateTime(OffsetDateTime.now().plusYears(1));
        // A start equal to the end would be dropped by the query filters that skip zero-length
        // entries, so the end moves a year further. Example: start and end both at 08:00 on one
        // day become 08:00 to 08:00 a year later. With no start, nothing is shifted.
        if (timesheet.getStartDateTime() != null && timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
            timesheet.setEndDateTime(timesheet.getEndDateTime().plusYears(1));

        // build classification map
        Map<String, String> classifications = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which classifications are put, keyed by each
        // StaffClassifications constant's string form.
        classifications.put(StaffClassifications.StaffTimesheetName.toString(), packingStaff.getFullName());
        classifications.put(StaffClassifications.StaffTimesheetPackingSessionId.toString(), packingSession.getId().toString());
        classifications.put(StaffClassifications.StaffTimesheetStaffMemberNumber.toString(), String.valueOf(packingStaff.getStaffId()));
        // String.valueOf on a null Integer gives the text "null", so a timesheet with no station
        // number still gets this classification.
        classifications.put(StaffClassifications.StaffTimesheetStationNumber.toString(), String.valueOf(timesheet.getStationNumber()));
        // Dates are sent as OffsetDateTime.toString text and only when present; the end is always
        // present by this point because of the default above.
        if (timesheet.getStartDateTime() != null)
            classifications.put(StaffClassifications.StaffTimesheetStartDate.toString(), timesheet.getStartDateTime().toString());
        if (timesheet.getEndDateTime() != null)
            classifications.put(StaffClassifications.StaffTimesheetEndDate.toString(), timesheet.getEndDateTime().toString());

        // build the create DTO and call REST
        ArrangementCreateDTO dto = new ArrangementCreateDTO();
        // The arrangement key is the timesheet ID; updateTimesheet later looks the arrangement up
        // by setting this same ID as arrangementId.
        dto.setKey(timesheet.getId());
        // The type "PackingStaffTimesheet" and classification "Grader" are the same literals
        // updateTimesheet sends when it creates a missing arrangement.
        dto.setType("PackingStaffTimesheet");
        dto.setClassification("Grader");
        // The type value is built by the timesheet itself from the packing session it belongs to.
        dto.setTypeValue(timesheet.toArrangementTypeValue(packingSession));
        dto.setClassifications(classifications);

        log.trace("📤 Sending createArrangement REST call for timesheet {}", timesheet.getId());
        // If the REST create fails, the failure is logged and the Uni fails before the cache or
        // the stored list is changed.
        return restClient.createArrangement("GraderSystem", dto)
                .invoke(response -> log.trace("✅ createArrangement REST response for timesheet {}: arrangementId={}",
                        timesheet.getId(), response != null ? response.getArrangementId() : null))
                .onFailure().invoke(e ->
                        log.warn("⚠️ Failed to create timesheet arrangement for {}", timesheet.getId(), e))
                .chain(_arr -> {
                    // Now that the arrangement exists, update the cached list
                    return getSessionTimeSheetsMap(session, packingSession.getId())
                            .chain(packingStaffTimesheets -> {
                                // Copied so the cached instance is not changed in place before
                                // updateCache swaps the entry. The copy is taken from the cached
                                // list as it stands and swapped in under one lock, so a timesheet
                                // created at the same time for the session is not dropped.
                                synchronized (sessionTimeSheets) {
                                    // The lock is the map object itself; updateTimesheet,
                                    // removeTimesheet and removeTimeSheets call updateCache
                                    // without it. updateCache puts its cache entry as soon as it
                                    // is called here, inside the lock, while its REST write runs
                                    // later when the returned Uni is subscribed, outside the lock.
                                    SessionPackingStaffTimesheets latest = sessionTimeSheets.get(packingSession.getId());
                                    List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(latest != null && latest.getTimesheetList() != null ? latest.getTimesheetList() : packingStaffTimesheets);
                                    updatedTimesheets.add(timesheet);
                                    // replaceWith makes the Uni yield the created timesheet rather
                                    // than the list.
                                    return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                            .replaceWith(timesheet);
                                }
                            });
                });
    }

    /**
     * Requires an ID on the timesheet. It refreshes the staff fields, checks through REST whether
     * the arrangement exists, then updates its classifications or creates it with the same
     * classifications. After that it replaces the entry with the same ID in a copy of the cached
     * list and stores the copy.
     */
    @Override
    public Uni<PackingStaffTimesheet> updateTimesheet(org.hibernate.reactive.mutiny.Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession,
                                                      PackingStaffTimesheet timesheet, IInvolvedParty<?,?> createdBy, ISystems<?,?> system, UUID ... identityToken) {
        log.trace("🔄 Updating timesheet for staff: {}, station: {}, session: {} with session: {}", packingStaff.getStaffId(), station.getId(), packingSession.getId(), session.hashCode());

        if (timesheet.getId() == null) {
            // This throw happens when the method is called, before any Uni exists, so callers see
            // a plain exception rather than a failed Uni.
            throw new IllegalStateException("Cannot update timesheet without ID: " + timesheet);
        }
        // A session ID already on the timesheet is kept even if it differs from the session passed
        // in, while the list written is always the passed session's.
        if (timesheet.getPackingSessionId() == null) {
            timesheet.setPackingSessionId(packingSession.getId());
        }
        // Ensure denormalized fields are consistent
        timesheet.setPackingStaffName(packingStaff.getFullName());
        timesheet.setStaffMemberNumber(packingStaff.getStaffId());

        // Build classification map for update (arrangement + classifications)
        Map<String, String> classificationUpdates = new java.util.LinkedHashMap<>();
        classificationUpdates.put(StaffClassifications.StaffTimesheetPackingSessionId.toString(), String.valueOf(packingSession.getId()));
        classificationUpdates.put(StaffClassifications.StaffTimesheetName.toString(), packingStaff.getFullName());
        classificationUpdates.put(StaffClassifications.StaffTimesheetStaffMemberNumber.toString(), String.valueOf(packingStaff.getStaffId()));
        // Unlike createTimesheet, this method does not fill a missing station number from the
        // station argument, so a null one is sent as the text "null".
        classificationUpdates.put(StaffClassifications.StaffTimesheetStationNumber.toString(), String.valueOf(timesheet.getStationNumber()));
        if (timesheet.getStartDateTime() != null) {
            classificationUpdates.put(StaffClassifications.StaffTimesheetStartDate.toString(), timesheet.getStartDateTime().toString());
        }
        if (timesheet.getEndDateTime() != null) {
            classificationUpdates.put(StaffClassifications.StaffTimesheetEndDate.toString(), timesheet.getEndDateTime().toString());
        }

        ArrangementUpdateDTO updateDto = new ArrangementUpdateDTO();
        // The update targets the arrangement whose ID equals the timesheet ID, matching the key
        // createTimesheet sends.
        updateDto.setArrangementId(timesheet.getId());

        // Only the add-or-update part of the relationship entry is filled, with the same map that
        // would go into a create.
        RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
        classificationsEntry.setAddOrUpdate(classificationUpdates);
        updateDto.setClassifications(classificationsEntry);

        log.trace("📤 Checking if arrangement exists for timesheet {} before update", timesheet.getId());
        ArrangementFindDTO existsCheckDto = new ArrangementFindDTO();
        // The find DTO carries only the arrangement ID, which is the timesheet ID.
        existsCheckDto.setArrangementId(timesheet.getId());

        // Any failure of the lookup, not only a missing arrangement, becomes a null item and so
        // leads to a create rather than an update.
        return restClient.findArrangement("GraderSystem", existsCheckDto)
                .onFailure().recoverWithNull()
                .chain(existsResponse -> {
                    // An arrangement counts as existing only when the response carries an
                    // arrangement ID.
                    boolean exists = existsResponse != null && existsResponse.getArrangementId() != null;
                    if (exists) {
                        log.trace("📤 Sending updateArrangement REST call for timesheet {} with {} classifications", timesheet.getId(), classificationUpdates.size());
                        return restClient.updateArrangement("GraderSystem", updateDto)
                                .invoke(response -> log.trace("✅ updateArrangement REST response for timesheet {}", timesheet.getId()));
                    } else {
                        log.info("ℹ️ Arrangement not found for timesheet {}, creating via REST instead of updating", timesheet.getId());
                        // The create DTO carries the same classification map and uses the
                        // timesheet ID as key, as createTimesheet does.
                        ArrangementCreateDTO createDto = new ArrangementCreateDTO();
                        createDto.setType("PackingStaffTimesheet");
                        createDto.setClassification("Grader");
                        createDto.setTypeValue(timesheet.toArrangementTypeValue(packingSession));
                        createDto.setClassifications(classificationUpdates);
                        createDto.setKey(timesheet.getId());

                        log.trace("📤 Sending createArrangement REST call for missing timesheet {}", timesheet.getId());
                        return restClient.createArrangement("GraderSystem", createDto)
                                .invoke(resp -> log.trace("✅ Created missing timesheet arrangement {} via REST: arrangementId={}",
                                        timesheet.getId(), resp != null ? resp.getArrangementId() : null));
                    }
                })
                .chain(arr -> {
                    // Now that update/create is done, refresh local list
                    return getSessionTimeSheetsMap(session, packingSession.getId())
                            .chain(packingStaffTimesheets -> {
                                // The copy keeps the cached list unchanged until updateCache swaps
                                // the entry.
                                List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(packingStaffTimesheets);
                                // Any entry with the same ID is dropped and the updated instance
                                // appended, so the entry moves to the end of the list; a timesheet
                                // not yet in the list is simply added. getId is called on every
                                // entry, so each cached entry needs a non-null ID.
                                updatedTimesheets.removeIf(ts -> ts.getId().equals(timesheet.getId()));
                                updatedTimesheets.add(timesheet);
                                // This reads the session object passed in, not a reloaded one, and
                                // throws inside the chain, so the Uni fails before updateCache
                                // runs; the arrangement update or create has already been sent by
                                // then.
                                if (packingSession.getTimeSheetsResourceId() == null) {
                                    throw new IllegalStateException("No timesheets resourceId for timesheet " + timesheet);
                                }
                                return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                        .replaceWith(timesheet);
                            });
                })
                .onItem().invoke(() -> log.trace("✅ Updated timesheet for staff: {}, station: {}", packingStaff.getStaffId(), station.getId()))
                .onFailure().invoke(err -> log.error("❌ Failed to update timesheet for staff in service: {}, station: {}", packingStaff.getStaffId(), station.getId(), err));
    }
    /**
     * Removes the entry equal to the given timesheet from a copy of the cached list and stores the
     * copy. No arrangement call is made, so the arrangement created by createTimesheet stays as it
     * is.
     */
    @Override
    public Uni<PackingStaffTimesheet> removeTimesheet(org.hibernate.reactive.mutiny.Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession, PackingStaffTimesheet timesheet){
        log.trace("🗑️ Removing timesheet ID: {} for session: {} with session: {}", timesheet.getId(), packingSession.getId(), session.hashCode());

        return getSessionTimeSheetsMap(session, packingSession.getId())
                .chain(packingStaffTimesheets -> {
                    List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(packingStaffTimesheets);
                    // List.remove uses equals, so the match depends on how PackingStaffTimesheet
                    // defines equality, and only the first equal entry goes. When nothing matches,
                    // the unchanged copy is still stored.
                    updatedTimesheets.remove(timesheet);
                    return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                            .map(updated -> timesheet);
                })
                .onItem().invoke(() -> log.trace("✅ Removed timesheet ID: {} for session: {}", timesheet.getId(), packingSession.getId()))
                .onFailure().invoke(err -> log.error("❌ Failed to remove timesheet ID: {} for session: {}", timesheet.getId(), packingSession.getId(), err));
    }

    /**
     * True when at least one of the staff member's entries at this station is open at atTime:
     * start at or before atTime, end strictly after it, and start different from end. Example: an
     * entry from 08:00 to 12:00 is open at 08:00 and at 11:59 but not at 12:00.
     */
    public Uni<Boolean> isStaffLoggedIn(org.hibernate.reactive.mutiny.Mutiny.Session session, PackingStaff packingStaff, PackingSession<?> packingSession, Station<?> station, OffsetDateTime atTime){
        log.trace("🔍 Checking if staff: {} is logged in at station: {} for session: {} at time: {} with session: {}",
                packingStaff.getStaffId(), station.getStationNumber(), packingSession.getId(), atTime, session.hashCode());

        return getStationStaffTimeSheets(session, packingSession.getId(), station.getStationNumber(), packingStaff.getStaffId(), atTime)
                .map(timesheets -> !timesheets.isEmpty())
                .onItem().invoke(isLoggedIn -> log.trace("✅ Staff: {} is {} logged in at station: {} for session: {}",
                        packingStaff.getStaffId(), isLoggedIn ? "" : "not", station.getStationNumber(), packingSession.getId()))
                .onFailure().invoke(err -> log.error("❌ Failed to check if staff: {} is logged in at station: {} for session: {}",
                        packingStaff.getStaffId(), station.getStationNumber(), packingSession.getId(), err));
    }

    /**
     * Yields the first entry open at atTime for the staff member at any station, or a null item
     * when none is open.
     */
    @Override
    public Uni<PackingStaffTimesheet> isLoggedIn(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime atTime) {
        log.trace("🔍 Checking if staff: {} is logged in for session: {} at time: {} with session: {}", packingStaffNumber, packingSessionId, atTime, session.hashCode());

        // Entries come in cached list order, so with several open entries the first is the one
        // placed earliest in the list, not the one with the earliest start.
        return getStaffTimeSheets(session, packingSessionId, packingStaffNumber, atTime)
                .map(timesheets -> timesheets.isEmpty() ? null : timesheets.get(0));
    }

    /**
     * Lists the station's entries open at atTime, sorted by start ascending. getStationTimeSheets
     * with atTime does the selection; this method only sorts a copy.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(org.hibernate.reactive.mutiny.Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime atTime){
        log.trace("🔍 Getting ordered station staff logged in list for station: {} at time: {} with session: {}",
                station.getStationNumber(), atTime, session.hashCode());

        return getStationTimeSheets(session, packingSession.getId(), station.getStationNumber(), atTime)
                .map(timesheets -> {
                    List<PackingStaffTimesheet> sortedTimesheets = new ArrayList<>(timesheets);
                    // List.sort is stable, so entries with equal start times keep their cached
                    // list order.
                    sortedTimesheets.sort(Comparator.comparing(PackingStaffTimesheet::getStartDateTime));
                    return sortedTimesheets;
                });
    }

    /**
     * Same ordering as the overload above, over the entries that getStationTimeSheets with a start
     * and end selects as overlapping that window; the returned list is a sorted copy.
     */
    public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(org.hibernate.reactive.mutiny.Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime startTime, OffsetDateTime endTime) {
        log.trace("🔍 Getting ordered station staff logged in list for station: {} between: {} and {} with session: {}",
                station.getStationNumber(), startTime, endTime, session.hashCode());

        return getStationTimeSheets(session, packingSession.getId(), station.getStationNumber(), startTime, endTime)
                .map(timesheets -> {
                    List<PackingStaffTimesheet> sortedTimesheets = new ArrayList<>(timesheets);
                    sortedTimesheets.sort(Comparator.comparing(PackingStaffTimesheet::getStartDateTime));
                    return sortedTimesheets;
                })
                .onItem().invoke(timesheets -> log.trace("✅ Retrieved {} staff logged in for station: {} between: {} and {}",
                        timesheets.size(), station.getStationNumber(), startTime, endTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get ordered station staff logged in list for station: {}",
                        station.getStationNumber(), err));
    }

    /**
     * Runs a native SQL query for the distinct IDs of PackingStaffTimesheet arrangements that hang
     * from one session through two levels: each timesheet is a child of a PackingSessionGrader
     * arrangement, which is a child of a PackingSessionLine arrangement, which is a child of the
     * PackingSession whose ID is bound as text. The joins can repeat a timesheet ID, which
     * distinct removes.
     */
    private Uni<List<String>> loadTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId) {
        log.trace("Fetching the session time sheet arrangements");
        @SuppressWarnings("SqlDeprecatedSyntaxNative")
        final String sqlString = """
                            select distinct ar.arrangementid
                            from arrangement.arrangement ar
                                     inner join arrangement.arrangementxarrangementtype arxat
                                                on ar.arrangementid = arxat.arrangementid
                                     inner join arrangement.arrangementtype at
                                                on arxat.arrangementtypeid = at.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_grader
                                                on ar.arrangementid = arxa_grader.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_grader
                                                on arxa_grader.parentarrangementid = arxat_grader.arrangementid
                                     inner join arrangement.arrangementtype at_grader
                                                on arxat_grader.arrangementtypeid = at_grader.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_line
                                                on arxat_grader.arrangementid = arxa_line.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_line
                                                on arxa_line.parentarrangementid = arxat_line.arrangementid
                                     inner join arrangement.arrangementtype at_line
                                                on arxat_line.arrangementtypeid = at_line.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_session
                                                on arxat_line.arrangementid = arxa_session.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_session
                                                on arxa_session.parentarrangementid = arxat_session.arrangementid
                                     inner join arrangement.arrangementtype at_session
                                                on arxat_session.arrangementtypeid = at_session.arrangementtypeid
                                     inner join arrangement.arrangement a_sesion
                                                on arxat_session.arrangementid = a_sesion.arrangementid
                                     inner join arrangement.arrangementxarrangementtype a_session_x_type
                                                on a_sesion.arrangementid = a_session_x_type.arrangementid
                            where at.arrangementtypedescription = 'PackingStaffTimesheet'
                              and at_grader.arrangementtypedescription = 'PackingSessionGrader'
                              and at_line.arrangementtypedescription = 'PackingSessionLine'
                              and at_session.arrangementtypedescription = 'PackingSession'
                              and arxat_session.arrangementid = :sessionId
                """;

        // The session ID is bound as the named parameter sessionId rather than written into the
        // SQL text, and each result row is read as a String.
        return session.createNativeQuery(sqlString, String.class)
                .setParameter("sessionId", packingSessionId.toString())
                .getResultList();
    }

    /**
     * Reads the session's timesheets straight from the resource item, without reading or filling
     * the cache. It validates the session, looks up the enterprise, system token and system, then
     * reads the existing item, creating a new one if that item is not found, or creates an item
     * when the session has none. Reads of an existing item drop entries without a usable ID and
     * keep one entry per ID; a newly created item is parsed as it is.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> toTimesheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID sessionId) {
        log.trace("To timesheet refresh for session {} with session {}", sessionId, session.hashCode());
        return packingSessionService.getSession(session, sessionId)
                .chain(packingSession -> {
                    // Same validity rule as getSessionTimeSheetsMap: an absent session or one
                    // without a state ID fails with IllegalStateException.
                    if (packingSession == null || packingSession.getStateId() == null) {
                        IllegalStateException ise = new IllegalStateException(
                                "Invalid packing session: " + sessionId + " (null or missing stateId)");
                        log.warn("⚠️ {}", ise.getMessage());
                        return Uni.createFrom().failure(ise);
                    }
                    // The system lookups run before the branch, so both branches can pass the
                    // system and token to createNewSessionAssignedTimesheets without looking them
                    // up again.
                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise ->
                                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                            .chain(identityToken ->
                                                    IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                            .chain(system -> {
                                                                // Uses the resource ID of the session as loaded at
                                                                // the start of this method.
                                                                if (packingSession.getTimeSheetsResourceId() != null) {
                                                                    return restClient.getResourceItemData("GraderSystem", packingSession.getTimeSheetsResourceId())
                                                                            .onFailure(NoResultException.class).recoverWithUni(error -> {
                                                                                log.warn("⚠️ Resource item not found for timesheet resource ID: {}", packingSession.getTimeSheetsResourceId());
                                                                                // The replacement item is read through the reloaded
                                                                                // session; a reload without a resource ID fails with
                                                                                // NoResultException, which is not recovered within
                                                                                // this method.
                                                                                return packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                                        .onFailure().invoke(err -> log.error("❌ Failed to create missing timesheet resource item for session: {}", packingSession.getId(), err))
                                                                                        .chain(() -> packingSessionService.getSession(session, sessionId))
                                                                                        .chain(refreshed -> {
                                                                                            UUID tsResId = refreshed.getTimeSheetsResourceId();
                                                                                            if (tsResId == null) {
                                                                                                return Uni.createFrom().failure(new NoResultException("Timesheet resource ID not set after creation"));
                                                                                            }
                                                                                            return restClient.getResourceItemData("GraderSystem", tsResId);
                                                                                        });
                                                                            })
                                                                            .onFailure().invoke(e -> log.fatal("Failed to get the resource item for timesheets", e))
                                                                            .map(data -> {
                                                                                try {
                                                                                    //noinspection ConstantConditions
                                                                                    ObjectMapper mapper = IGuiceContext.get(
                                                                                            ObjectBinderKeys.DefaultObjectMapper);
                                                                                    // Fallback to empty list if no data
                                                                                    if (data == null || data.length == 0) {
                                                                                        data = "[]".getBytes();
                                                                                    }
                                                                                    // The JSON is read as a tree so entries can be
                                                                                    // checked before binding. Input that is not an array
                                                                                    // gives an empty list rather than an error.
                                                                                    JsonNode root = mapper.readTree(data);
                                                                                    // Deduplicate by ID and drop rows with null or invalid IDs
                                                                                    LinkedHashMap<UUID, JsonNode> dedup = new LinkedHashMap<>();
                                                                                    // Counts entries dropped for a missing or malformed
                                                                                    // ID, for the warning below.
                                                                                    int nullIdCount = 0;
                                                                                    if (root != null && root.isArray()) {
                                                                                        for (JsonNode node : root) {
                                                                                            JsonNode idNode = node.get("id");
                                                                                            // Entries with no id field, a JSON null id, or empty
                                                                                            // id text are counted and skipped.
                                                                                            if (idNode == null || idNode.isNull() || idNode.asText().isEmpty()) {
                                                                                                nullIdCount++;
                                                                                                continue;
                                                                                            }
                                                                                            try {
                                                                                                // Text that is not a UUID makes UUID.fromString
                                                                                                // throw IllegalArgumentException, which is counted
                                                                                                // and skipped as well.
                                                                                                UUID id = UUID.fromString(idNode.asText());
                                                                                                // a later duplicate replaces the earlier entry's value
                                                                                                dedup.put(id, node);
                                                                                            } catch (IllegalArgumentException ex) {
                                                                                                nullIdCount++;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Convert cleaned nodes to POJOs
                                                                                    List<PackingStaffTimesheet> out = new ArrayList<>();
                                                                                    // LinkedHashMap keeps an ID's first position when it
                                                                                    // is put again, so output follows first-seen ID
                                                                                    // order with each ID's last node. Example: ids A, B,
                                                                                    // A give the second A node, then B.
                                                                                    for (JsonNode node : dedup.values()) {
                                                                                        // treeToValue reports binding errors as IOException
                                                                                        // subclasses, so one entry that does not bind fails
                                                                                        // the whole read through the catch below.
                                                                                        out.add(mapper.treeToValue(node, PackingStaffTimesheet.class));
                                                                                    }
                                                                                    // Warns only when something was kept and either the
                                                                                    // kept count differs from the input size or an entry
                                                                                    // was invalid. Example: five entries with one
                                                                                    // repeated ID and one bad ID keep three, logging
                                                                                    // inputSize=5, dedupedSize=3, nullOrInvalidIds=1. If
                                                                                    // every entry is invalid nothing is kept and nothing
                                                                                    // is logged.
                                                                                    if (!dedup.isEmpty() && (dedup.size() != (root == null ? 0 : root.size()) || nullIdCount > 0)) {
                                                                                        log.warn("Removed duplicate/invalid ID timesheets from cache read. inputSize={}, dedupedSize={}, nullOrInvalidIds={}",
                                                                                                root == null ? 0 : root.size(), dedup.size(), nullIdCount);
                                                                                    }
                                                                                    // The list holds one object per distinct valid ID,
                                                                                    // in first-seen order.
                                                                                    return out;
                                                                                } catch (IOException e) {
                                                                                    // Parse failures fail the Uni here.
                                                                                    // getSessionTimeSheetsMap caches and returns an empty
                                                                                    // list on this error only for a newly created item.
                                                                                    throw new RuntimeException(e);
                                                                                }
                                                                            });
                                                                } else {
                                                                    // Creates the item, reloads the session and reads
                                                                    // the new item, then parses its bytes straight into
                                                                    // the list without the ID filtering used for an
                                                                    // existing item.
                                                                    return packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, identityToken)
                                                                            .onFailure().invoke(e -> log.error("❌ Failed to create timesheet resource item for session without resource: {}", packingSession.getId(), e))
                                                                            .chain(() -> packingSessionService.getSession(session, sessionId))
                                                                            .chain(refreshed -> restClient.getResourceItemData("GraderSystem", refreshed.getTimeSheetsResourceId())
                                                                                    .onFailure().invoke(e -> log.fatal("Failed to get newly created timesheets resource item", e)))
                                                                            .map(data -> {
                                                                                try {
                                                                                    // Normalize null to empty JSON for first-time creation
                                                                                    if (data == null || data.length == 0) {
                                                                                        // Absent or zero-length bytes become an empty JSON
                                                                                        // array, so a new, empty item reads as an empty
                                                                                        // list.
                                                                                        data = "[]".getBytes(StandardCharsets.UTF_8);
                                                                                    }
                                                                                    //noinspection ConstantConditions
                                                                                    ObjectMapper mapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                                                                    List<PackingStaffTimesheet> out = mapper.readValue(data, new TypeReference<>() {
                                                                                    });
                                                                                    return out;
                                                                                }catch (IOException e) {
                                                                                    // Thrown inside map, so the Uni fails with this
                                                                                    // RuntimeException and the parse error as its cause.
                                                                                    throw new RuntimeException(e);
                                                                                }
                                                                            });
                                                                }
                                                            })
                                            )
                            );
                });
    }


    /**
     * Gets a list of timesheets for a specific station
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber){
        // Unlike the other station queries, this one first loads the packing session and yields an
        // empty list, rather than failing, when the session is missing or has no station with this
        // number. It keeps every entry at the station, zero-length ones included, with no time
        // filter.
        log.debug("🔍 Getting station timesheets for session: {}, station: {} with session: {}", packingSessionId, stationNumber, session.hashCode());
        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.warn("⚠️ Invalid session: {}", packingSessionId);
                        return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                    }
                    // The station lookup only decides whether to go on; the filter compares the
                    // station number stored on each entry.
                    Station<?> station = packingSession.getStation(stationNumber);
                    if (station == null) {
                        log.warn("⚠️ Station: {} not found in session: {}", stationNumber, packingSessionId);
                        return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                    }
                    return getSessionTimeSheetsForSession(session, packingSessionId)
                            .map(timesheets -> timesheets.stream()
                                    .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                                    .collect(Collectors.toList()));
                })
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for station: {} in session: {}", timesheets.size(), stationNumber, packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for station: {} in session: {}", stationNumber, packingSessionId, err));
    }

    /**
     * Keeps entries at the station that are open at atTime: start at or before atTime, end
     * strictly after it, and start different from end. Example: at 10:00 an entry from 09:00 to
     * 10:00 is left out and one from 10:00 to 11:00 is kept.
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime atTime){
        log.debug("🔍 Getting station timesheets for session: {}, station: {} at time: {} with session: {}", packingSessionId, stationNumber, atTime, session.hashCode());

        // Every entry reaching these filters needs a non-null start, end and station number, since
        // methods are called on them directly.
        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(atTime) || timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for station: {} in session: {} at time: {}", timesheets.size(), stationNumber, packingSessionId, atTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for station: {} in session: {} at time: {}", stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Keeps entries at the station that overlap the window. The start test accepts a start at or
     * after startTime, or an earlier start with an end after startTime. The end test accepts an
     * end at or before endTime, or a later end with a start before endTime. Example: for 10:00 to
     * 12:00, entries 09:00–10:30, 11:00–11:30, 11:00–13:00 and 09:00–13:00 are kept; 08:00–10:00
     * and 12:00–13:00 are dropped.
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime startTime, OffsetDateTime endTime){
        log.debug("🔍 Getting station timesheets for session: {}, station: {} between: {} and {} with session: {}", packingSessionId, stationNumber, startTime, endTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(startTime) || timesheet.getStartDateTime().isAfter(startTime) ||
                                (timesheet.getStartDateTime().isBefore(startTime) && timesheet.getEndDateTime().isAfter(startTime))) &&
                                (timesheet.getEndDateTime().isEqual(endTime) || timesheet.getEndDateTime().isBefore(endTime) ||
                                        (timesheet.getEndDateTime().isAfter(endTime) && timesheet.getStartDateTime().isBefore(endTime))))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for station: {} in session: {} between: {} and {}", timesheets.size(), stationNumber, packingSessionId, startTime, endTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for station: {} in session: {} between: {} and {}", stationNumber, packingSessionId, startTime, endTime, err));
    }

    /**
     * All of the staff member's entries at the station, at any time, with zero-length entries
     * kept; each entry needs non-null station and staff numbers.
     */
    public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, Integer packingStaffNumber){
        log.debug("🔍 Getting station staff timesheets for session: {}, station: {}, staff: {} with session: {}", packingSessionId, stationNumber, packingStaffNumber, session.hashCode());
        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for staff: {} at station: {} in session: {}", timesheets.size(), packingStaffNumber, stationNumber, packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} at station: {} in session: {}", packingStaffNumber, stationNumber, packingSessionId, err));
    }

    /**
     * Same open-at rule as getStationTimeSheets with atTime, narrowed to one staff member;
     * isStaffLoggedIn reduces this list to a boolean.
     */
    public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, Integer packingStaffNumber, OffsetDateTime atTime){
        log.debug("🔍 Getting station staff timesheets for session: {}, station: {}, staff: {} at time: {} with session: {}", packingSessionId, stationNumber, packingStaffNumber, atTime, session.hashCode());
        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(atTime) || timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for staff: {} at station: {} in session: {} at time: {}", timesheets.size(), packingStaffNumber, stationNumber, packingSessionId, atTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} at station: {} in session: {} at time: {}", packingStaffNumber, stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Gets all timesheets for a staff member in a session
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber){
        // All of the staff member's entries at every station, at any time, with zero-length
        // entries kept. equals is called on each entry's staff number, so every cached entry needs
        // one.
        log.debug("🔍 Getting staff timesheets for session: {}, staff: {} with session: {}", packingSessionId, packingStaffNumber, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.trace("✅ Retrieved {} timesheets for staff: {} in session: {}", timesheets.size(), packingStaffNumber, packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} in session: {}", packingStaffNumber, packingSessionId, err));
    }

    /**
     * The staff member's entries at any station open at atTime, with zero-length entries dropped;
     * isLoggedIn takes the first of these.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime atTime) {
        log.trace("🔍 Getting staff timesheets for session: {}, staff: {} at time: {} with session: {}", packingSessionId, packingStaffNumber, atTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(atTime) || timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for staff: {} in session: {} at time: {}", timesheets.size(), packingStaffNumber, packingSessionId, atTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} in session: {} at time: {}", packingStaffNumber, packingSessionId, atTime, err));

    }

    /**
     * Returns the same selection as the staff-only overload: every entry, at any station and time,
     * whose staff number equals packingStaffNumber.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, boolean staff, boolean forSession){
        log.trace("🔍 Getting staff timesheets for session: {}, staff: {}, staff flag: {}, forSession flag: {} with session: {}", packingSessionId, packingStaffNumber, staff, forSession, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.trace("✅ Retrieved {} timesheets from staff level for staff: {} in session: {} with staff flag: {}, forSession flag: {}", timesheets.size(), packingStaffNumber, packingSessionId, staff, forSession))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} in session: {} with staff flag: {}, forSession flag: {}", packingStaffNumber, packingSessionId, staff, forSession, err));
    }

    /**
     * Selects by station rather than staff: entries at the given station, at any time, with start
     * different from end. A null list element is skipped by the first filter before any of its
     * fields is read.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, boolean station){
        log.debug("🔍 Getting staff timesheets for session: {}, station: {}, station flag: {} with session: {}", packingSessionId, stationNumber, station, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet != null && timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for station: {} in session: {} with station flag: {}", timesheets.size(), stationNumber, packingSessionId, station))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for station: {} in session: {} with station flag: {}", stationNumber, packingSessionId, station, err));
    }

    /**
     * Entries at the station open at atTime, by the same rule and with the same result as
     * getStationTimeSheets with atTime.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime atTime, boolean station){
        log.debug("🔍 Getting staff timesheets for session: {}, station: {}, at time: {}, station flag: {} with session: {}", packingSessionId, stationNumber, atTime, station, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(atTime) || timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for station: {} in session: {} at time: {} with station flag: {}", timesheets.size(), stationNumber, packingSessionId, atTime, station))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for station: {} in session: {} at time: {} with station flag: {}", stationNumber, packingSessionId, atTime, station, err));
    }

    /**
     * One staff member's entries at one station, at any time, without zero-length entries;
     * getStationStaffTimeSheets without a time differs only in keeping zero-length ones.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber){
        log.debug("🔍 Getting staff timesheets for session: {}, staff: {}, station: {} with session: {}", packingSessionId, packingStaffNumber, stationNumber, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for staff: {} at station: {} in session: {}", timesheets.size(), packingStaffNumber, stationNumber, packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} at station: {} in session: {}", packingStaffNumber, stationNumber, packingSessionId, err));
    }

    /**
     * Gets the timesheets of a staff member at a station that are open at the given time
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber, OffsetDateTime atTime){
        // Same open-at rule as the other atTime queries. Example: staff 7 at station 3 with
        // entries 08:00–12:00 and 12:00–16:00 gets only the second at 12:00, because an end equal
        // to atTime does not count as open.
        log.debug("🔍 Getting staff timesheets for session: {}, staff: {}, station: {}, at time: {} with session: {}", packingSessionId, packingStaffNumber, stationNumber, atTime, session.hashCode());
        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().isEqual(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().isEqual(atTime) || timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(timesheets -> log.debug("✅ Retrieved {} timesheets for staff: {} at station: {} in session: {} at time: {}", timesheets.size(), packingStaffNumber, stationNumber, packingSessionId, atTime))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheets for staff: {} at station: {} in session: {} at time: {}", packingStaffNumber, stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Yields the first entry whose ID equals timeSheetId, or a null item when none does; each
     * entry needs a non-null ID for the comparison.
     */
    @Override
    public Uni<PackingStaffTimesheet> getStaffTimeSheet(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, UUID timeSheetId){
        log.debug("🔍 Getting staff timesheet for session: {}, timesheet ID: {} with session: {}", packingSessionId, timeSheetId, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getId().equals(timeSheetId))
                        .findFirst()
                        .orElse(null))
                .onItem().invoke(timesheet -> log.debug("✅ Retrieved timesheet: {} for session: {}", timesheet != null ? timesheet.getId() : "null", packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheet: {} for session: {}", timeSheetId, packingSessionId, err));
    }

    /**
     * Gets a staff member's timesheet by its ID
     */
    @Override
    public Uni<PackingStaffTimesheet> getStaffTimeSheet(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, UUID timeSheetId){
        // Same lookup, but the entry must also belong to the given staff member; an ID held by
        // another staff member gives a null item.
        log.debug("🔍 Getting staff timesheet for session: {}, staff: {}, timesheet ID: {} with session: {}", packingSessionId, packingStaffNumber, timeSheetId, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> timesheet.getId().equals(timeSheetId))
                        .findFirst()
                        .orElse(null))
                .onItem().invoke(timesheet -> log.debug("✅ Retrieved timesheet: {} for staff: {} in session: {}", timesheet != null ? timesheet.getId() : "null", packingStaffNumber, packingSessionId))
                .onFailure().invoke(err -> log.error("❌ Failed to get timesheet: {} for staff: {} in session: {}", timeSheetId, packingStaffNumber, packingSessionId, err));
    }

    /**
     * Find all open timesheets covering the given moment for the staff member across ALL stations.
     * Open means startDateTime <= fromTime and endDateTime > fromTime and start != end.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime fromTime) {
        // Unlike the other time queries, entries with a null staff number, start or end are
        // filtered out before any comparison, and the station is not checked.
        log.debug("🔍 Getting open timesheets at event time for session: {}, staff: {}, at time: {} (checking all stations) with session: {}",
                packingSessionId, packingStaffNumber, fromTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> {
                    // Example: at 10:00, entries 09:00–11:00 at station 1 and 10:00–10:30 at
                    // station 2 are both returned, in list order. Stream.toList gives an
                    // unmodifiable list.
                    List<PackingStaffTimesheet> result = timesheets.stream()
                            .filter(ts -> ts.getStaffMemberNumber() != null && ts.getStaffMemberNumber().equals(packingStaffNumber))
                            .filter(ts -> ts.getStartDateTime() != null && ts.getEndDateTime() != null)
                            .filter(ts -> !ts.getStartDateTime().isEqual(ts.getEndDateTime()))
                            .filter(ts -> (ts.getStartDateTime().isBefore(fromTime) || ts.getStartDateTime().isEqual(fromTime)) &&
                                    ts.getEndDateTime().isAfter(fromTime))
                            .toList();
                    log.debug("ℹ️ Found {} open timesheet(s) across stations for staff {} at {}", result.size(), packingStaffNumber, fromTime);
                    return result;
                }).onFailure().invoke(err ->
                        log.error("❌ Failed to get open timesheets for staff {} at {} in session {}: {}", packingStaffNumber, fromTime, packingSessionId, err.getMessage(), err));
    }

    /**
     * Find timesheet entries for the staff member that start strictly after the given time.
     * Ordered by startDateTime ascending.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(org.hibernate.reactive.mutiny.Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime afterTime) {
        // Entries starting strictly after afterTime, sorted by start, with null fields and
        // zero-length entries filtered out first. Example: afterTime 10:00 with starts at 10:00,
        // 11:30 and 10:15 gives 10:15, then 11:30; the entry starting exactly at 10:00 is left
        // out.
        log.debug("🔍 Getting newer timesheets after time for session: {}, staff: {}, after: {} with session: {}",
                packingSessionId, packingStaffNumber, afterTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(ts -> ts.getStaffMemberNumber() != null && ts.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(ts -> ts.getStartDateTime() != null && ts.getEndDateTime() != null)
                        .filter(ts -> !ts.getStartDateTime().isEqual(ts.getEndDateTime()))
                        .filter(ts -> ts.getStartDateTime().isAfter(afterTime))
                        .sorted(Comparator.comparing(PackingStaffTimesheet::getStartDateTime))
                        .collect(Collectors.toList()))
                .onItem().invoke(list -> log.debug("ℹ️ Found {} newer timesheet(s) for staff {} after {}", list.size(), packingStaffNumber, afterTime))
                .onFailure().invoke(err ->
                        log.error("❌ Failed to get newer timesheets for staff {} after {} in session {}: {}", packingStaffNumber, afterTime, packingSessionId, err.getMessage(), err));
    }

}
