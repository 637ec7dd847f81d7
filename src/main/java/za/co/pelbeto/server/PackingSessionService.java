/*
 * Keeps packing sessions in a static in-memory map keyed by session id and stores them through
 * REST calls to the "GraderSystem" system. On that system each session is an arrangement whose
 * classifications hold status, dates, ids and a compressed flag, and whose linked resource items
 * hold the serialized state plus the scale, barcode, intake and waste results. A load starts in
 * createSessionFromArrangement, which maps the classifications onto a new PackingSession, and
 * continues in loadSessionState, which merges the stored JSON into that object and resolves pack
 * instruction ids against the farm. Planning, starting and ending a session change the cached
 * object, write it back through updateCache and then publish Vert.x event-bus messages. The cache
 * and the remote copy only agree after updateCache, or one of the direct REST updates in the
 * lifecycle methods, has completed.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.ResultsTotals;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStationService;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.PackingSessionCompletedStepsDTO;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Singleton service responsible for creating, caching, and managing packing sessions, including deserialization, timesheets, and REST-driven orchestration of session state.
 * <p>
 * Manages the full lifecycle of a packing session from creation through finalization,
 * including spawning resource items in activity master via REST, storing report metadata,
 * and publishing session updates to event buses. Also provides session caching and
 * incremental persistence via the {@code updateCache} family of methods.
 */
@Log4j2
@Singleton
public class PackingSessionService
        implements IPackingSessionService<PackingSessionService>, IUWESystem
{
    /** In-memory cache of deserialized {@link PackingSession} objects keyed by their UUID. */
    private static final Map<UUID, PackingSession<?>> sessions = new HashMap<>();

    /**
     * Returns an empty Optional if not cached
     * Returns an optional if cached
     *
     * @param id the session id
     * @return the session
     */
    public static Optional<PackingSession<?>> getCachedSession(UUID id)
    {
        // A miss gives an empty Optional and never starts a load. Use getSession when a REST fetch
        // should fill the cache on a miss.
        return Optional.ofNullable(sessions.get(id));
    }

    /**
     * Sorts report DTOs newest first by planning time, then by start time, then by end time.
     * Because reversed() applies to the whole chain, the nulls that nullsLast puts at the end come
     * first. For example, plan times 08:00 for A, 09:00 for B and none for C sort as C, B, A.
     */
    private static final Comparator<SessionReportDTO> SESSION_REPORT_ORDER = Comparator
            .comparing(SessionReportDTO::getSessionPlanTime,
                    Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(SessionReportDTO::getSessionStartTime,
                    Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(SessionReportDTO::getSessionEndTime,
                    Comparator.nullsLast(Comparator.naturalOrder()))
            .reversed();


    /**
     * REST client for the "GraderSystem" system. Every arrangement and resource item read or write
     * in this class goes through it.
     */
    @Inject
    private RestClients restClients;

    /** Service used to load farms. */
    @Inject
    private IFarmService<?> farmService;

    /** Publisher that fires UWE messages to associate a packing session with a farm metadata entry. */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;


    /** Publisher that requests the GST task group start when a session becomes active. */
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroup;

    /** Publisher that notifies subscribers a session has been selected. */
    @Inject
    @Named("SelectPackingSession")
    private VertxEventPublisher<UWEServerMessage> selectPackingSessionPublisher;

    /** Publisher that marks a session as the active system-level session. */
    @Inject
    @Named("SetSystemPackingSession")
    private VertxEventPublisher<UWEServerMessage> setSystemPackingSessionPublisher;

    /**
     * Publisher for the season persist message that publishSeasonSessionPersist sends once
     * endSession has finalized a session. If this field is not injected, that method does nothing.
     */
    @Inject
    @Named("SeasonSessionPersist")
    private VertxEventPublisher<UWEServerMessage> seasonSessionPersistPublisher;

    /** Publisher that broadcasts the session list to web listeners. */
    @Inject
    @Named("SessionsListToWebListener")
    private VertxEventPublisher<UWEServerMessage> sessionsListToWebListener;

    /**
     * Verifies whether a packing session with the given unique identifier is currently started.
     *
     * @param uniqueId the UUID of the packing session to check
     * @return {@code true} if the session is started; {@code false} otherwise
     */

    @Override
    public Uni<Boolean> isSessionStarted(Mutiny.Session session, UUID uniqueId)
    {
        log.trace("🔍 Checking if session is started: {} with session: {}", uniqueId, session.hashCode());
        // Goes through getSession, so a cached session is answered without REST, and an uncached
        // one is loaded and cached as a side effect. Only the PackingSessionStarted status counts
        // as started, so a Planned or Finalized session gives false.
        return getSession(session, uniqueId)
                .map(packingSession -> packingSession.getStatus() == PackingSessionStatus.PackingSessionStarted)
                .onItem().invoke(result -> log.trace("✅ Session started check result: {} for session: {}", result, uniqueId))
                .onFailure().invoke(err -> log.error("❌ Error checking if session is started: {}", uniqueId, err));
    }

    /**
     * Retrieves the PackingSession associated with the given unique ID if cached,
     * otherwise loads it fresh via REST.
     *
     * @param uniqueId The unique ID of the PackingSession to retrieve
     * @return The PackingSession associated with the given unique ID
     */
    @Override
    public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID uniqueId)
    {
        log.trace("🔍 Getting session: {} with session: {}", uniqueId, session.hashCode());

        // A null id is rejected by throwing at call time rather than by returning a failed Uni, so
        // the caller sees the exception before anything is subscribed.
        if (uniqueId == null)
        {
            log.warn("⚠️ getSession called with null UUID. Skipping lookup and returning null.");
            throw new UnsupportedOperationException("getSession called with null uuid");
        }

        // A cache hit returns the very instance held in the map. Changes the caller makes to it
        // are therefore seen by every later reader without a further put.
        PackingSession<?> cachedSession = sessions.get(uniqueId);
        if (cachedSession != null)
        {
            return Uni.createFrom()
                      .item(cachedSession);
        }

        log.trace("⚠️ Session not found in cache: {}", uniqueId);
        return getSessionFresh(session, uniqueId);
    }

    /**
     * Loads a session that is not cached. If the arrangement carries a state id, loadSessionState
     * merges the stored state into the session. Otherwise a state resource item is created from
     * the current object, linked to the arrangement, and the farm is attached. Both paths put the
     * result in the cache. An arrangement that is not found still gives a session holding only its
     * id, which takes the state-less path and gets a new state item.
     */
    private Uni<PackingSession<?>> getSessionFresh(Mutiny.Session session, UUID uniqueId)
    {
        log.trace("🔄 Getting fresh session: {}", uniqueId);

        // Resolved once here and captured by both branches for the enterprise lookup.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return createSessionFromArrangement(session, uniqueId)
                .chain(packingSession ->
                {
                    log.trace("✅ Found arrangement for session ID: {}", uniqueId);
                    
                    if(packingSession.getStateId() != null) {
                        // The enterprise and then the "GraderSystem" system are looked up so that
                        // loadSessionState can pass the system on to the farm service.
                        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise ->
                                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                            .chain(system ->
                                                loadSessionState(session, packingSession, system)
                                                    .chain(loadedSession ->
                                                    {
                                                        UWEServerMessage serverMessage = new UWEServerMessage();
                                                        serverMessage.setFarmId(loadedSession.getFarmId());
                                                        serverMessage.setPackshedId(loadedSession.getPackshedId());
                                                        serverMessage.setPackingSessionId(loadedSession.getId());
                                                        // loadSessionState merges into the object it is
                                                        // given, so the session cached here is the same
                                                        // instance that createSessionFromArrangement built.
                                                        sessions.put(loadedSession.getId(), loadedSession);
                                                        log.trace("✅ Session loaded and cached: {}", loadedSession.getId());
                                                        return Uni.createFrom().item(loadedSession);
                                                    })
                                                )
                                );
                    } else {
                        log.info("🔧 Session {} has no stateId — creating session state resource and initializing", packingSession.getId());
                        
                        // Create the state resource item via REST client
                        UUID newStateId = UUID.randomUUID();
                        // The new state id is set before serialization, so the stored JSON already
                        // carries it, and the same value becomes the key of the resource item.
                        packingSession.setStateId(newStateId);
                        
                        // Ensure time sheets resource id exists
                        if (packingSession.getTimeSheetsResourceId() == null)
                        {
                            // A missing timesheet resource id gets a random value here, before
                            // serialization, so the id is stored as part of the state.
                            packingSession.setTimeSheetsResourceId(UUID.randomUUID());
                        }
                        
                        // Set default values
                        packingSession.setCompressed(false);
                        // These defaults match the ones in updateCache: status Planned and
                        // planning date now. Each is applied only when the arrangement
                        // classifications supplied no value.
                        if (packingSession.getStatus() == null) {
                            packingSession.setStatus(PackingSessionStatus.PackingSessionPlanned);
                        }
                        if (packingSession.getPlanningDate() == null) {
                            packingSession.setPlanningDate(OffsetDateTime.now());
                        }

                        // Serialized after the compressed flag is set to false and the defaults
                        // are applied, so the next loadSessionState reads these bytes as plain
                        // JSON rather than passing them through decompressData.
                        byte[] sessionBytes = writeValueAsBytes(packingSession);

                        // Create State ResourceItem via REST
                        ResourceItemCreateDTO stateRiDto = new ResourceItemCreateDTO();
                        stateRiDto.setKey(newStateId);
                        stateRiDto.setType(PackingSessionClassifications.PackingSessionState.toString());
                        // The data value falls back to the id text when the session has no name,
                        // as with a session found only by its id.
                        stateRiDto.setDataValue(packingSession.getName() != null ? packingSession.getName() : packingSession.getId().toString());
                        stateRiDto.setData(sessionBytes);

                        // The state item is created first and the arrangement is then pointed at
                        // it. The classification records the item id the server returns, and later
                        // loads read that value back as the state id.
                        return restClients.createResourceItem("GraderSystem", stateRiDto)
                                .chain(stateRi -> {
                                    // Link State ResourceItem and Compressed status on the arrangement
                                    Map<String, String> classificationUpdates = new LinkedHashMap<>();
                                    classificationUpdates.put(PackingSessionClassifications.PackingSessionState.toString(), stateRi.getResourceItemId().toString());
                                    // Stored as "false" because createSessionFromArrangement
                                    // treats a missing compressed classification as true.
                                    classificationUpdates.put(PackingSessionClassifications.PackingSessionCompressed.toString(), "false");

                                    ArrangementUpdateDTO updateDto = new ArrangementUpdateDTO();
                                    updateDto.setArrangementId(packingSession.getId());
                                    RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
                                    classificationsEntry.setAddOrUpdate(classificationUpdates);
                                    updateDto.setClassifications(classificationsEntry);

                                    return restClients.updateArrangement("GraderSystem", updateDto);
                                })
                                .chain(arrResp -> {
                                    // Attach the farm when the session has a farm id
                                    if (packingSession.getFarmId() == null)
                                    {
                                        // Without a farm id the session is cached and returned
                                        // with no farm lookup. The invoke after this chain then
                                        // caches it a second time under the same key.
                                        log.warn("⚠️ Session {} has no farmId — caching without farm", packingSession.getId());
                                        sessions.put(packingSession.getId(), packingSession);
                                        return Uni.createFrom().item(packingSession);
                                    }
                                    // createSessionFromArrangement already sets the farm when a
                                    // farm id is present; this branch fetches it again with the
                                    // system and its identity token and sets it on the session.
                                    // replaceWith keeps the session as the value of the chain.
                                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                            .chain(enterprise ->
                                            {
                                                return  IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                        .chain(system ->
                                                        {
                                                            return  IActivityMasterService
                                                                    .getISystemToken(session, "GraderSystem", enterprise)
                                                                    .chain(identityToken -> {
                                                                        // identityToken here is the single token returned
                                                                        // for the "GraderSystem" system.
                                                                        return farmService.getFarm(session, packingSession.getFarmId(), system, identityToken)
                                                                                        .invoke((Consumer<Farm>) packingSession::setFarm)
                                                                                        .replaceWith(packingSession);
                                                                    });
                                                        });
                                            });
                                })
                                .invoke(ps ->
                                {
                                    // Runs only when every earlier step succeeded. If the create,
                                    // link or farm call fails, the session stays out of the cache
                                    // even though the new state id is already set on the object.
                                    sessions.put(ps.getId(), ps);
                                    log.info("✅ Session {} initialized with new stateId {} and cached", ps.getId(), newStateId);
                                });
                    }
                });
    }

    /**
     * Loads session state from ActivityMaster into the packing session object.
     *
     * @param packingSession The packing session to load state into
     * @return The updated packing session
     */
    private Uni<PackingSession<?>> loadSessionState(Mutiny.Session session, PackingSession<?> packingSession, ISystems<?,?> system, UUID... identityToken)
    {
        log.trace("📂 Loading session state for: {} with session: {}", packingSession.getId(), session.hashCode());

        // Reads the stored bytes of the state resource item. A null payload is treated the same as
        // an empty one.
        return restClients.getResourceItemData("GraderSystem", packingSession.getStateId())
                .chain(data -> {
                    if (data == null) data = new byte[0];
                    
                    byte[] processedData;
                    // Gzip decoding is applied only when the arrangement marks the state as
                    // compressed. Even then, decompressData returns data without a gzip header
                    // unchanged, so plain JSON stored under a true flag still loads.
                    if (packingSession.isCompressed())
                    {
                        processedData = decompressData(data);
                    } else {
                        processedData = data;
                    }

                    // Missing or empty state becomes an empty JSON object. Merging it
                    // leaves every field as already set.
                    if (processedData == null || processedData.length == 0)
                    {
                        processedData = "{}".getBytes(StandardCharsets.UTF_8);
                    }

                    try
                    {
                        ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                        // readerForUpdating writes the JSON fields into the existing
                        // packingSession instead of building a new object. Ids, dates and status
                        // already mapped from the classifications stay as they are unless the JSON
                        // also holds them, and deserializedSession is that same instance.
                        PackingSession<?> deserializedSession = om
                                .readerForUpdating(packingSession)
                                .readValue(processedData);

                        log.debug("✅ Loaded session state for ID: {}", deserializedSession.getStateId());

                        // A session that still has no farm id after the merge falls back to the
                        // system farm id, so the farm lookup below always has an id to pass.
                        if (deserializedSession.getFarmId() == null)
                        {
                            deserializedSession.setFarmId(getSystemFarmId());
                        }

                        // The farm is needed to turn stored pack instruction ids into
                        // PackInstruction objects. identityToken is passed through as given, which
                        // is an empty array when the caller supplied none.
                        return farmService.getFarm(session, deserializedSession.getFarmId(), system, identityToken)
                                .chain(farm -> {
                                    deserializedSession.getLines().forEach(line -> {
                                        PackInstructionGroup linePackingGroup = line.getPackInstructionGroup();
                                        // Lines and stations without a group get an empty one
                                        // here, so code that reads instruction slots later does
                                        // not meet a null group.
                                        if (linePackingGroup == null) {
                                            line.setPackInstructionGroup(new PackInstructionGroup());
                                            linePackingGroup = line.getPackInstructionGroup();
                                        }

                                        // Each group has five instruction slots, indexes 0 to 4.
                                        // An empty slot is left alone, and each stored id is
                                        // replaced with whatever the farm returns for that id.
                                        for (int i = 0; i < 5; i++) {
                                            UUID instruction = linePackingGroup.getInstructionId(i);
                                            if (instruction != null) {
                                                PackInstruction inst = farm.getPackInstruction(instruction);
                                                linePackingGroup.setInstruction(i, inst);
                                            }
                                        }

                                        // Each station on the line gets the same five-slot
                                        // resolution against the same farm.
                                        for (Station<?> station : line.getStations()) {
                                            PackInstructionGroup stationPackingGroup = station.getPackInstructionGroup();
                                            if (stationPackingGroup == null) {
                                                station.setPackInstructionGroup(new PackInstructionGroup());
                                                stationPackingGroup = station.getPackInstructionGroup();
                                            }

                                            for (int i = 0; i < 5; i++) {
                                                UUID instruction = stationPackingGroup.getInstructionId(i);
                                                if (instruction != null) {
                                                    PackInstruction inst = farm.getPackInstruction(instruction);
                                                    stationPackingGroup.setInstruction(i, inst);
                                                }
                                            }
                                        }
                                        log.trace("[DEBUG_LOG] Loaded line '{}' with  stations={}", line.getName(),
                                                line.getStations().size());
                                    });
                                    return Uni.createFrom().item(deserializedSession);
                                });
                    } catch (Exception e)
                    {
                        // Only exceptions thrown synchronously inside the try reach this block,
                        // such as a JSON parse failure or a throw from the farm service call
                        // itself. A failure inside the farm Uni returned by that call does not
                        // pass through here.
                        log.error("❌ Error deserializing session data: {}", packingSession.getId(), e);
                        // Dump the raw session-state JSON to a file
                        try
                        {
                            // The file is written to the process working directory.
                            // LocalDateTime.toString contains colons, which are replaced with
                            // hyphens, so the name reads
                            // session-state-<id>-<date>T<hh>-<mm>-<ss...>.json.
                            Path out = Path.of("session-state-" + packingSession.getId() + "-" + LocalDateTime.now().toString().replace(":", "-") + ".json");

                            // processedData was already assigned before the try, so the file holds
                            // the decoded or "{}" form of the payload rather than the raw
                            // download.
                            Files.write(out, processedData == null ? data : processedData);
                            log.error("Saved raw session state to file: {}", out.toAbsolutePath());
                        } catch (Exception ex)
                        {
                            log.error("Failed to save raw session state to file", ex);
                        }
                        // Exit unless the management property is set to something other than false
                        if ("false".equals(System.getProperty("management", "false")))
                        {
                            // Reached when the management system property is absent or exactly
                            // "false". Exit status 1 ends the process before the failed Uni below
                            // is returned.
                            System.exit(1);
                        }
                        // Reached only when management is set to some other value. The parse error
                        // then fails the whole load, and nothing is cached.
                        return Uni.createFrom().failure(e);
                    }
                })
                // Load scale, barcode, and waste results
                .chain(deserializedSession -> {
                    // The arrangement is fetched again, this time for its resources only, to find
                    // the ids of the result items. If the arrangement or its resource map is
                    // missing, the results on the session are left as they are.
                    ArrangementFindDTO findDto = new ArrangementFindDTO();
                    findDto.setArrangementId(packingSession.getId());
                    findDto.setIncludes(java.util.List.of(ArrangementDataIncludes.Resources));

                    return restClients.findArrangement("GraderSystem", findDto)
                            .chain(arrangementDto -> {
                                // Only the scale, barcode and waste results are read back here.
                                Map<String, String> resources = arrangementDto != null ? arrangementDto.getResources() : null;

                                Uni<PackingSession<?>> scaleChain;
                                String scaleResIdStr = resources != null ? resources.get(PackingSessionClassifications.PackingSessionScaleResults.toString()) : null;
                                if (scaleResIdStr != null) {
                                    // A stored id that is not a UUID makes UUID.fromString throw
                                    // inside this lambda, which fails the returned Uni.
                                    scaleChain = restClients.getResourceItemData("GraderSystem", UUID.fromString(scaleResIdStr))
                                            .map(data -> {
                                                try {
                                                    // An empty payload becomes "{}", which reads as an
                                                    // empty map and so replaces any scale results
                                                    // already on the session.
                                                    if (data == null || data.length == 0) data = "{}".getBytes(StandardCharsets.UTF_8);
                                                    deserializedSession.setScaleResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                            .readValue(data, new TypeReference<Map<UUID, ScaleTotalsType>>()
                                                            {
                                                            }));
                                                    return deserializedSession;
                                                } catch (IOException e) {
                                                    // A parse error is rethrown unchecked and fails the
                                                    // whole load. Scale results have no reset path like
                                                    // the waste results below.
                                                    throw new RuntimeException(e);
                                                }
                                            });
                                } else {
                                    scaleChain = Uni.createFrom().item(deserializedSession);
                                }

                                return scaleChain.chain(ds -> {
                                    // Barcode results are read only after the scale step finishes,
                                    // with the same empty-to-"{}" rule and the same failure
                                    // behaviour.
                                    String barcodeResIdStr = resources != null ? resources.get(PackingSessionClassifications.PackingSessionBarcodeResults.toString()) : null;
                                    if (barcodeResIdStr != null) {
                                        return restClients.getResourceItemData("GraderSystem", UUID.fromString(barcodeResIdStr))
                                                .map(data -> {
                                                    try {
                                                        if (data == null || data.length == 0) data = "{}".getBytes(StandardCharsets.UTF_8);
                                                        ds.setBarcodeResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                .readValue(data, new TypeReference<Map<UUID, BarcodeTotalsType>>()
                                                                {
                                                                }));
                                                        return ds;
                                                    } catch (IOException e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                });
                                    }
                                    return Uni.createFrom().item(ds);
                                }).chain(ds -> {
                                    String wasteResIdStr = resources != null ? resources.get(PackingSessionClassifications.PackingSessionWasteResults.toString()) : null;
                                    if (wasteResIdStr != null) {
                                        // The waste resource id is parsed once here because both
                                        // the read and the write-back below use it.
                                        UUID wasteResId = UUID.fromString(wasteResIdStr);
                                        return restClients.getResourceItemData("GraderSystem", wasteResId)
                                                .chain(data -> {
                                                    try {
                                                        // For waste results, an empty payload is thrown as
                                                        // an exception on purpose, so it lands in the catch
                                                        // below, which builds a fresh map and stores it.
                                                        if (data == null || data.length == 0) {
                                                            throw new UnsupportedOperationException("Create new waste resource item");
                                                        }
                                                        ds.setWasteResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                .readValue(data, new TypeReference<Map<UUID, WasteTotalsType>>()
                                                                {
                                                                }));
                                                        return Uni.createFrom().item(ds);
                                                    } catch (Exception e) {
                                                        // Any failure in the try takes this branch,
                                                        // including a payload that exists but does not parse
                                                        // as a map of UUID to WasteTotalsType. In every such
                                                        // case the stored waste data is overwritten with the
                                                        // single-entry map built below.
                                                        log.trace("⚠️ Failed to deserialize Waste Results for session {}. Initializing new empty Waste Results.", packingSession.getId(), e);
                                                        try {
                                                            Map<UUID, WasteTotalsType> emptyWaste = new HashMap<>();

                                                            // Put a dummy grader id so it doesn't appear totally empty.
                                                            emptyWaste.put(ResultsTotals.WASTE_KEY, new WasteTotalsType());
                                                            // The map holds one entry under
                                                            // ResultsTotals.WASTE_KEY with a fresh
                                                            // WasteTotalsType, and it is set on the session
                                                            // before the write, so the session has it even if
                                                            // the write fails.
                                                            ds.setWasteResults(emptyWaste);

                                                            // Save it to prevent the error from being thrown again
                                                            byte[] bytes = writeValueAsString(emptyWaste).getBytes(StandardCharsets.UTF_8);
                                                            ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
                                                            updateDto.setResourceItemId(wasteResId);
                                                            updateDto.setData(bytes);
                                                            // The new map is written back to the same resource
                                                            // id. A REST failure here still fails the Uni,
                                                            // because the catch below only handles exceptions
                                                            // thrown while the write is being set up.
                                                            return restClients.updateResourceItemData("GraderSystem", updateDto)
                                                                    .replaceWith(ds);
                                                        } catch (Throwable t) {
                                                            // A synchronous failure, such as a serialization
                                                            // error, is logged, and the session is returned with
                                                            // the new map held in memory only.
                                                            log.error("❌ Unable to persist initialized Waste Results for session {}", packingSession.getId(), t);
                                                            return Uni.createFrom().item(ds);
                                                        }
                                                    }
                                                });
                                    }
                                    return Uni.createFrom().item(ds);
                                });
                            });
                });
    }

    /**
     * Creates the timesheet list resource only when the session has no timesheet id yet; otherwise
     * it completes at once with no REST call. The new id is set first and used as the resource
     * key, and the stored data is an empty JSON list. After the arrangement links the item under
     * the timesheet resource type, updateCache writes the session so that its state carries the
     * id.
     */
    @Override
    public Uni<Void> createNewSessionAssignedTimesheets(Mutiny.Session session, PackingSession<?> packingSession, ISystems<?,?> system, UUID... identityToken)
    {
        log.trace("👥 Updating assigned timesheets for session: {} with session: {}", packingSession.getId(), session.hashCode());

        if (packingSession.getTimeSheetsResourceId() == null)
        {
            packingSession.setTimeSheetsResourceId(UUID.randomUUID());

            List<PackingStaffTimesheet> sessionTimeSheets = new ArrayList<>();

            // The list is empty when the resource is created, so the stored payload is the JSON
            // form of an empty list.
            String json = writeValueAsString(sessionTimeSheets);
            byte[] dataBytes = json.getBytes(StandardCharsets.UTF_8);

            ResourceItemCreateDTO riDto = new ResourceItemCreateDTO();
            riDto.setType(StaffClassifications.SessionStaffTimesheetsResourceItem.toString());
            riDto.setDataValue("SessionTimesheetsList");
            riDto.setData(dataBytes);
            riDto.setKey(packingSession.getTimeSheetsResourceId());

            log.trace("📤 Creating timesheet resource item via REST for session {}", packingSession.getId());

            // The item is keyed by the session's timesheet id. The link recorded on the
            // arrangement uses the item id the server returns.
            return restClients.createResourceItem("GraderSystem", riDto)
                    .invoke(response ->
                        log.trace("✅ Created timesheet resource item via REST: {}", response != null ? response.getResourceItemId() : null)
                    )
                    .chain(createdRi ->
                    {
                        ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                        linkDto.setArrangementId(packingSession.getId());
                        RelationshipUpdateEntry resourcesEntry = new RelationshipUpdateEntry();
                        // Map.of rejects null values, so a created item whose id is null makes
                        // this step fail with an exception.
                        resourcesEntry.setAddOrUpdate(Map.of(StaffClassifications.SessionStaffTimesheetsResourceItem.toString(), createdRi.getResourceItemId().toString()));
                        linkDto.setResources(resourcesEntry);

                        log.trace("📤 Linking timesheet resource item to session arrangement via REST");
                        // The arrangement must be linked before updateCache runs, because
                        // updateCache then persists the session whose state includes the new
                        // timesheet id.
                        return restClients.updateArrangement("GraderSystem", linkDto)
                                .chain(ignored -> updateCache(session, packingSession.getId(), packingSession, system, identityToken));
                    })
                    .replaceWithVoid();
        }
        // The session already has a timesheet id, so nothing is created or linked.
        return Uni.createFrom().voidItem();
    }

    /**
     * Publishes an AddPackingSessionToPackingShedAction farm update that carries the session
     * metadata as JSON. The send happens when this method is called, not when the returned Uni is
     * subscribed, so the update goes out even if nobody subscribes. The returned Uni only
     * completes with no value.
     */
    @Override
    public Uni<Void> createFarmPackingSessionMetaData(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, String sessionName, PackingSession<?> packingSession)
    {
        log.trace("📊 Creating farm packing session metadata for session: {} with session: {}", packingSession.getId(), session.hashCode());

        UWEServerMessage message = new UWEServerMessage();
        message.setFarmId(farm.getId());
        message.setPackshedId(packingShed.getId());
        message.setPackingSessionId(packingSession.getId());

        // buildMetaDataDto derives the status from the session dates, so a session with an end
        // date is published as finalized whatever its status field holds.
        PackingSessionMetaDataDTO metaData = buildMetaDataDto(sessionName, packingSession);

        String metadataJson = writeValueAsString(metaData);
        log.trace("📝 Metadata JSON: {}", metadataJson);

        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message)
                .setFarmAction(FarmAction.AddPackingSessionToPackingShedAction);
        // The metadata travels as a JSON string property named packingSessionMetaData on the
        // action, not as a typed field.
        fia.addProperty("packingSessionMetaData", metadataJson);

        farmUpdatePublisher.send(fia);
        log.trace("📝 Published metadata to farmUpdatePublisher");

        return Uni.createFrom().voidItem()
                .onItem().invoke(() -> log.trace("✅ Created farm packing session metadata for session: {}", packingSession.getId()))
                .onFailure().invoke(err -> log.error("❌ Error creating farm packing session metadata: {}", packingSession.getId(), err));
    }

    /**
     * Marks a session started. It stamps the start date, gives every station result entry the
     * session bonus structure, caches the session, resets station counters and notifies the web
     * listener, all at call time. When the returned Uni is subscribed, the session is persisted
     * once as it is and once more with status Started, and only then is the task group start
     * requested. The Uni yields the same session object.
     */
    @Override
    public Uni<PackingSession<?>> startNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, String sessionName, PackingSession<?> packingSession, ISystems<?,?> system, UUID... identityToken)
    {
        log.info("▶️ Starting new session: '{}' for farm: '{}' with session: {}", sessionName, farmName, session.hashCode());

        // Set before any metadata is built and before persisting, so both the state JSON and the
        // start date classification carry it.
        packingSession.setStartDate(OffsetDateTime.now());
        packingSession.getReportName(true);
        // Every entry in each station's scale, barcode and waste result maps is given the
        // session's current bonus structure. A station whose maps are empty is left unchanged.
        packingSession.getStations()
                .forEach(st -> {
                    st.getScaleResults()
                            .forEach((key, value) -> value.setBonusStructure(packingSession.getBonusStructure()));
                    st.getBarcodeResults()
                            .forEach((key, value) -> value.setBonusStructure(packingSession.getBonusStructure()));
                    st.getWasteResults().forEach((key, value) -> value.setBonusStructure(packingSession.getBonusStructure()));
                });

        // Cached before any REST call, so readers see the started session even if the persistence
        // below fails.
        sessions.put(packingSession.getId(), packingSession);

        log.trace("📝 Updating arrangement for session: {} with ID: {}", sessionName, packingSession.getId());

        UWEServerMessage message = new UWEServerMessage();
        // Only the farm id is set here. The packshed and session ids are added below once a shed
        // is resolved, so without a shed the web listener gets a message holding just the farm id.
        message.setFarmId(farm.getId());

        // Resolve packshed: prefer the farm's system packshed, then the system packshed id, then lookup by name, fallback warn
        PackingShed<?> packingShed = farm.getSystemPackingShed();
        // The shed is resolved in three steps, falling through on null: the farm's system shed,
        // then the shed matching the system packing shed id, then a lookup by name. Exceptions
        // from the id-based lookup are swallowed, so a failure there moves on to the name lookup.
        if (packingShed == null)
        {
            try
            {
                UUID sysShedId = getSystemPackingShedId();
                if (sysShedId != null)
                {
                    packingShed = farm.getPackingShed(sysShedId);
                }
            } catch (Throwable ignore)
            {
            }
        }
        // The name lookup runs only when both id-based lookups found nothing and a non-empty name
        // was given.
        if (packingShed == null && !Strings.isNullOrEmpty(packShedName))
        {
            try
            {
                packingShed = farm.getPackingShed(packShedName);
            } catch (Throwable ignore)
            {
            }
        }

        if (packingShed == null)
        {
            log.warn("⚠️ No system packshed found for farm: {}", farm.getId());
        } else
        {
            // The message gets its shed and session ids only on this branch, that is, only when a
            // shed was resolved.
            message.setPackshedId(packingShed.getId());
            message.setPackingSessionId(packingSession.getId());

            PackingSessionMetaDataDTO metaData = new PackingSessionMetaDataDTO();
            metaData.setPackingSessionName(sessionName);
            // The end date is set to null because the session has only just started.
            metaData.setPackingSessionEndDate(null);
            metaData.setReportName(packingSession.getReportName());
            metaData.setPackingSessionPlanningDate(packingSession.getPlanningDate());
            metaData.setPackingSessionStartDate(packingSession.getStartDate());
            metaData.setPackingSessionId(packingSession.getId());
            metaData.setPackingSessionSeason(getCurrentSeason());
            try
            {
                metaData.setBonusStructure(packingSession.getBonusStructure());
            } catch (Throwable ignore)
            {
            }
            String metadataJson = writeValueAsString(metaData);
            log.trace("📝 Metadata JSON: {}", metadataJson);
            String messageJson = writeValueAsString(message);
            log.trace("📝 Server message JSON: {}", messageJson);

            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message)
                    .setFarmAction(FarmAction.AddPackingSessionToPackingShedAction);
            fia.addProperty("packingSessionMetaData", metadataJson);

            log.trace("📝 Skipping farmUpdatePublisher.send during startNewSession to stay on same Vert.x context");
        }

        // Station running counts, totals and lockouts are reset at call time, before the
        // persistence chain is subscribed.
        resetStationRunningCounts();
        resetStationRunningTotals();
        resetStationRunningLockouts();

        // Publish message to web listener
        sessionsListToWebListener.send(message);

        // First, persist the session via updateCache
        return updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                .replaceWithVoid()
                .chain(() -> {
                    // Then set the session status to Started
                    try {
                        // A failure while setting the status is logged, and the second updateCache
                        // still runs, writing whatever status the session holds at that point.
                        packingSession.setStatus(PackingSessionStatus.PackingSessionStarted);
                    } catch (Exception e) {
                        log.error("❌ Failed to set session started state before GST publish", e);
                    }
                    // Persist the Started state before notifying downstream consumers
                    return updateCache(session, packingSession.getId(), packingSession, system, identityToken);
                })
                .onItem().invoke(() -> {
                    // Publish message to start GST
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    // The request message is empty, with no farm, shed or session id set. A send
                    // failure is logged and does not fail the returned Uni.
                    try
                    {
                        requestGSTStartTaskGroup.send(serverMessage);
                        log.trace("📝 Published message to requestGSTStartTaskGroup");
                    } catch (Exception e1)
                    {
                        log.error("❌ Error publishing to requestGSTStartTaskGroup: {}", e1.getMessage(), e1);
                    }
                    log.info("✅ Started session: {} with ID: {}", sessionName, packingSession.getId());
                })
                .replaceWith(packingSession);
    }

    /**
     * Creates a new planned session from scratch. It builds the object with fresh ids, creates six
     * resource items and then the arrangement that links them, clones lines and stations from an
     * older session when one is given, and persists through updateCache. It then updates the
     * shed's session metadata, marks the session as the system session, and publishes farm and web
     * notifications. Each step waits for the previous one, so a failure stops the later steps but
     * leaves anything already created on the remote side.
     */
    @Override
    public Uni<PackingSession<?>> planNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, String sessionName, UUID oldSessionId, ISystems<?,?> system, UUID... identityToken)
    {
        log.info("🚀 Planning new session: '{}' for farm: '{}' and packing shed: '{}' with session: {}", sessionName, farmName, packShedName, session.hashCode());

        PackingSession<?> packingSession = new PackingSession();
        // The session id becomes the arrangement key below and the state id becomes the state item
        // key, so both are fixed before anything is sent.
        packingSession.setId(UUID.randomUUID());
        packingSession.setName(sessionName);
        packingSession.setPlanningDate(OffsetDateTime.now());
        packingSession.setStatus(PackingSessionStatus.PackingSessionPlanned);
        packingSession.setStateId(UUID.randomUUID());
        packingSession.setFarm(farm);
        packingSession.setPackshed(packingShed);
        // The compressed flag is also sent as the classification "false", so later loads read the
        // state as plain JSON.
        packingSession.setCompressed(false);
        // Marks the new session as the system session; endSession sets this back to false.
        packingSession.setSystem(true);

        log.trace("📋 Created new session object with ID: {} and name: {}", packingSession.getId(), sessionName);

        // Create the resource items via REST client
        log.trace("📝 Step 1: Creating resource items via REST for session: {}", packingSession.getId());

        // The state bytes are captured now, before any lines are cloned. The updateCache step
        // later overwrites this first snapshot.
        byte[] sessionStateBytes = writeValueAsBytes(packingSession);

        ResourceItemCreateDTO stateRiDto = new ResourceItemCreateDTO();
        stateRiDto.setKey(packingSession.getStateId());
        stateRiDto.setType(PackingSessionClassifications.PackingSessionState.toString());
        stateRiDto.setDataValue(packingSession.getName());
        stateRiDto.setData(sessionStateBytes);

        // The result items are created without a key, so their ids come from the server responses
        // and are recorded in the arrangement resources by type.
        ResourceItemCreateDTO scaleRiDto = new ResourceItemCreateDTO();
        scaleRiDto.setType(PackingSessionClassifications.PackingSessionScaleResults.toString());
        scaleRiDto.setDataValue(packingSession.getId().toString());
        scaleRiDto.setData(writeValueAsBytes(packingSession.getScaleResults()));

        ResourceItemCreateDTO barcodeRiDto = new ResourceItemCreateDTO();
        barcodeRiDto.setType(PackingSessionClassifications.PackingSessionBarcodeResults.toString());
        barcodeRiDto.setDataValue(packingSession.getId().toString());
        barcodeRiDto.setData(writeValueAsBytes(packingSession.getBarcodeResults()));

        ResourceItemCreateDTO intakeScaleRiDto = new ResourceItemCreateDTO();
        intakeScaleRiDto.setType(PackingSessionClassifications.PackingSessionIntakeScaleResults.toString());
        intakeScaleRiDto.setDataValue(packingSession.getId().toString());
        intakeScaleRiDto.setData(writeValueAsBytes(packingSession.getIntakeScaleResults()));

        ResourceItemCreateDTO intakeBarcodeRiDto = new ResourceItemCreateDTO();
        intakeBarcodeRiDto.setType(PackingSessionClassifications.PackingSessionIntakeBarcodeResults.toString());
        intakeBarcodeRiDto.setDataValue(packingSession.getId().toString());
        intakeBarcodeRiDto.setData(writeValueAsBytes(packingSession.getIntakeBarcodeResults()));

        ResourceItemCreateDTO wasteRiDto = new ResourceItemCreateDTO();
        wasteRiDto.setType(PackingSessionClassifications.PackingSessionWasteResults.toString());
        wasteRiDto.setDataValue(packingSession.getId().toString());
        wasteRiDto.setData(writeValueAsBytes(packingSession.getWasteResults()));

        // The six items are created strictly one after another. If, say, the fourth create fails,
        // the first three exist with no arrangement that references them.
        return restClients.createResourceItem("GraderSystem", stateRiDto)
                .chain(stateRi -> restClients.createResourceItem("GraderSystem", scaleRiDto)
                        .chain(scaleRi -> restClients.createResourceItem("GraderSystem", barcodeRiDto)
                                .chain(barcodeRi -> restClients.createResourceItem("GraderSystem", intakeScaleRiDto)
                                        .chain(intakeScaleRi -> restClients.createResourceItem("GraderSystem", intakeBarcodeRiDto)
                                                .chain(intakeBarcodeRi -> restClients.createResourceItem("GraderSystem", wasteRiDto)
                                                        .chain(wasteRi -> {
                                                            log.trace("✅ All 6 resource items created via REST for session: {}", packingSession.getId());

                                                            packingSession.getReportName(true);
                                                            // Cached as soon as all six items exist, before the
                                                            // arrangement itself is created.
                                                            sessions.put(packingSession.getId(), packingSession);

                                                            // Build classifications and resources maps
                                                            Map<String, String> classifications = new java.util.LinkedHashMap<>();
                                                            // LinkedHashMap accepts the null start and end date
                                                            // values, which record that the session has not
                                                            // started or ended; Map.of would reject them.
                                                            classifications.put(PackingSessionClassifications.PackingSessionStartDate.toString(), null);
                                                            // The planning date is written in ISO form with its
                                                            // offset, which
                                                            // configureSessionDatesFromClassifications reads
                                                            // back through OffsetDateTime.parse.
                                                            classifications.put(PackingSessionClassifications.PackingSessionPlanningDate.toString(), packingSession.getPlanningDate().format(DateTimeFormatter.ISO_DATE_TIME));
                                                            classifications.put(PackingSessionClassifications.PackingSessionEndDate.toString(), null);
                                                            classifications.put(PackingSessionClassifications.PackingSessionCompressed.toString(), String.valueOf(packingSession.isCompressed()));
                                                            classifications.put(PackingSessionClassifications.PackingSessionFarmID.toString(), farm.getId().toString());
                                                            // packingShed is dereferenced here, so a null shed
                                                            // fails the chain at this point.
                                                            classifications.put(PackingSessionClassifications.PackingSessionPackshedID.toString(), packingShed.getId().toString());
                                                            classifications.put(PackingSessionClassifications.PackingSessionStatus.toString(), packingSession.getStatus().toString());
                                                            // The state classification holds the id the server
                                                            // returned for the state item, and later loads use
                                                            // it as the state id.
                                                            classifications.put(PackingSessionClassifications.PackingSessionState.toString(), stateRi.getResourceItemId().toString());

                                                            Map<String, String> resources = new java.util.LinkedHashMap<>();
                                                            resources.put(PackingSessionClassifications.PackingSessionScaleResults.toString(), scaleRi.getResourceItemId().toString());
                                                            resources.put(PackingSessionClassifications.PackingSessionBarcodeResults.toString(), barcodeRi.getResourceItemId().toString());
                                                            resources.put(PackingSessionClassifications.PackingSessionIntakeScaleResults.toString(), intakeScaleRi.getResourceItemId().toString());
                                                            resources.put(PackingSessionClassifications.PackingSessionIntakeBarcodeResults.toString(), intakeBarcodeRi.getResourceItemId().toString());
                                                            resources.put(PackingSessionClassifications.PackingSessionWasteResults.toString(), wasteRi.getResourceItemId().toString());

                                                            // Create the arrangement itself via REST client
                                                            ArrangementCreateDTO createDto = new ArrangementCreateDTO();
                                                            // The arrangement key is the session id. Every later
                                                            // find or update by session id reaches the
                                                            // arrangement through this key.
                                                            createDto.setKey(packingSession.getId());
                                                            createDto.setType(GraderArrangementTypes.PackingSession.toString());
                                                            createDto.setClassification(DefaultClassifications.NoClassification.toString());
                                                            createDto.setTypeValue(sessionName);
                                                            createDto.setClassifications(classifications);
                                                            createDto.setResources(resources);

                                                            log.trace("📤 Sending createArrangement REST call for session {}", packingSession.getId());

                                                            return restClients.createArrangement("GraderSystem", createDto);
                                                        })
                                                )
                                        )
                                )
                        )
                )
                .invoke(resp -> log.trace("✅ Arrangement created via REST for session {}", packingSession.getId()))
                // Load the packing shed session metadata
                .chain(arrResp -> {
                    // The shed's session metadata is fetched only for its effect; the result is
                    // dropped and the chain carries the session on.
                    ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);
                    return metaDataService.getPackingShedSessionMetaData(session, packingShed)
                            .replaceWith(packingSession);
                })
                // Clone lines and stations from the previous session, if any
                .chain(uPackingSession -> {
                    // With an old session id, the old session is taken from the cache or loaded
                    // fresh, and its lines and stations are cloned into the new session.
                    if (oldSessionId != null)
                    {
                        return getSession(session, oldSessionId)
                                .chain(oldSession -> {
                                    return cloneLinesAndStationsParallel(farmName, farm, packShedName, packingShed, uPackingSession, oldSession, system, identityToken);
                                });
                    } else
                    {
                        return Uni.createFrom().item(uPackingSession);
                    }
                })
                .chain(uPackingSession -> updateCache(session, uPackingSession.getId(), uPackingSession, system, identityToken))
                .chain(uPackingSession -> {
                    // The metadata is built after updateCache has run, so its dates and status
                    // match the persisted object.
                    ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);
                    PackingSessionMetaDataDTO metaDataDTO = buildMetaDataDto(sessionName, packingSession);
                    return metaDataService.updateSessionsMetaData(session, packingShed, metaDataDTO)
                            .replaceWith(uPackingSession);
                })
                .chain(uPackingSession -> {
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    serverMessage.setFarmId(farm.getId());
                    serverMessage.setPackshedId(packingShed.getId());
                    serverMessage.setPackingSessionId(packingSession.getId());
                    // The system session is published before it is recorded locally through
                    // setSystemPackingSessionId, with its shed as the system packing shed.
                    setSystemPackingSessionPublisher.send(serverMessage);
                    setSystemPackingSessionId(packingSession.getId());
                    // The shed of the new session is recorded as the system packing shed along
                    // with the system session id.
                    setSystemPackingShedId(packingShed.getId());
                    return Uni.createFrom().item(uPackingSession);
                })
                .chain(finalResult ->
                        createFarmPackingSessionMetaData(session, farm, packingShed, sessionName, packingSession)
                                .replaceWith(packingSession)
                                .invoke(result -> {
                                    // Runs after the farm metadata action has been sent. The
                                    // session list and selection messages both carry the farm,
                                    // shed and session ids.
                                    UWEServerMessage serverMessage = new UWEServerMessage();
                                    serverMessage.setFarmId(farm.getId());
                                    serverMessage.setPackshedId(packingShed.getId());
                                    serverMessage.setPackingSessionId(packingSession.getId());
                                    sessionsListToWebListener.send(serverMessage);
                                    selectPackingSessionPublisher.send(serverMessage);
                                    // The done-lines and done-groups actions are sent only when
                                    // the session has lines, as happens after cloning from an old
                                    // session.
                                    if(!finalResult.getLines().isEmpty()){
                                        // The same action and message serve both sends, and the
                                        // data map is not cleared in between, so the second send
                                        // carries both the doneLines and the doneGroups entries.
                                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(serverMessage);
                                        fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
                                        serverMessage.getData().put("doneLines", "true");
                                        farmUpdatePublisher.send(fia);
                                        fia.setFarmAction(FarmAction.SessionMetaDataDoneGroups);
                                        serverMessage.getData().put("doneGroups", "true");
                                        farmUpdatePublisher.send(fia);
                                    }
                                })
                                .chain(ignored -> {
                                    // When planned from an old session, refresh the shed's session metadata
                                    if (oldSessionId != null && packingShed != null)
                                    {
                                        // A refresh failure is logged and still fails the returned
                                        // Uni, because onFailure().invoke does not recover from
                                        // it.
                                        ISessionMetaDataService svc = IGuiceContext.get(ISessionMetaDataService.class);
                                        return svc.refreshSessionsMetaData(session, packingShed.getId())
                                                .onFailure().invoke(e -> log.warn("Failed to refresh session metadata for shed {} after planning new session", packingShed.getId(), e))
                                                .replaceWithVoid();
                                    }
                                    return Uni.createFrom().voidItem();
                                })
                                .replaceWith(finalResult)
                );
    }

    /**
     * Clones only the session line (without stations) within an existing mutiny session/transaction.
     *
     * @param session       mutiny session
     * @param farmName      farm name
     * @param farm          farm instance
     * @param packShedName  packing shed name
     * @param packingShed   packing shed instance
     * @param targetSession session being populated
     * @param sourceSession source session to clone from
     * @param oldLine       source line to clone
     * @param system        system
     * @param identityToken optional tokens
     * @return cloned line
     */
    Uni<SessionLine> cloneSessionLineTransactional(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, PackingSession<?> targetSession, PackingSession<?> sourceSession, SessionLine oldLine, ISystems<?,?> system, UUID... identityToken)
    {
        // The new line gets a fresh id and takes only the name from the source line. Its stations
        // are added later by the station clone step, not here.
        SessionLine newLine = new SessionLine();
        newLine.setId(UUID.randomUUID());
        newLine.setName(oldLine.getName());

        PackInstructionGroup oldGroup = oldLine.getPackInstructionGroup() != null ? oldLine.getPackInstructionGroup()
                : new PackInstructionGroup();

        // The five instruction slots are copied from the old group as they are, while the new
        // group gets a fresh id.
        PackInstructionGroup packInstructionGroup = new PackInstructionGroup().setId(UUID.randomUUID())
                .setInstruction1(oldGroup.getInstruction1()).setInstruction2(oldGroup.getInstruction2())
                .setInstruction3(oldGroup.getInstruction3()).setInstruction4(oldGroup.getInstruction4())
                .setInstruction5(oldGroup.getInstruction5());
        newLine.setPackInstructionGroup(packInstructionGroup);

        boolean hasStations = oldLine.getStations() != null && !oldLine.getStations().isEmpty();

        ISessionLineService<?> sessionLineService = IGuiceContext.get(ISessionLineService.class);
        // The line is created through the session line service for the target session.
        return sessionLineService.createSessionLine(farmName, farm, packShedName, packingShed, newLine.getName(), targetSession, newLine, system, identityToken)
                .chain(sessionLine -> {
                    // The line returned by the service, not newLine, is the one attached to the
                    // target session and returned. Because this runs for every line, each cloned
                    // line sets the target's bonus structure again.
                    targetSession.addLine(sessionLine);
                    // The clone gets its own copy of the bonus structure, without the source's id: its
                    // own is generated when a report of it is stored.
                    targetSession.setBonusStructure(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                            .convertValue(sourceSession.getBonusStructure(), PackingSessionBonusStructureDTO.class).setId(null));
                    return Uni.createFrom().item(sessionLine);
                });
    }

    /**
     * Builds unsaved station copies of the old line's stations for the new line, in the old order.
     * Each copy gets a fresh id, a fresh instruction group id, the new line name, and the old
     * station number and intake flag. Its grader is a new Grader holding only the old grader
     * number. A null station list gives an empty list, which dispatchStationCloneEventsSequential
     * treats as nothing to do.
     */
    public List<Station<?>> buildStationTemplates(SessionLine oldLine, String newLineName)
    {
        List<Station<?>> stationTemplates = new ArrayList<>();
        List<Station<?>> stations = oldLine.getStations();
        if (stations != null)
        {
            for (Station<?> oldStation : stations)
            {
                Station<?> newStation = new Station();
                newStation.setId(UUID.randomUUID());
                newStation.setStationNumber(oldStation.getStationNumber());
                newStation.setGrader(new Grader().setGraderNumber(oldStation.getGraderNumber()));
                newStation.setLineName(newLineName);
                newStation.setIntake(oldStation.isIntake());

                PackInstructionGroup oldStationGroup = oldStation
                        .getPackInstructionGroup() != null ? oldStation.getPackInstructionGroup()
                        : new PackInstructionGroup();
                // The instruction slots of the old station group are copied as they are. A station
                // without a group is copied as if it had an empty one.
                newStation.setPackInstructionGroup(new PackInstructionGroup().setId(UUID.randomUUID())
                        .setInstruction1(oldStationGroup.getInstruction1())
                        .setInstruction2(oldStationGroup.getInstruction2())
                        .setInstruction3(oldStationGroup.getInstruction3())
                        .setInstruction4(oldStationGroup.getInstruction4())
                        .setInstruction5(oldStationGroup.getInstruction5()));

                // A station without a block group gets none in the copy. Otherwise the five blocks
                // are copied into a new BlockGroup.
                if (oldStation.getBlockGroup() != null)
                {
                    BlockGroup oldBG = oldStation.getBlockGroup();
                    BlockGroup newBG = new BlockGroup().setBlock1(oldBG.getBlock1())
                            .setBlock2(oldBG.getBlock2())
                            .setBlock3(oldBG.getBlock3())
                            .setBlock4(oldBG.getBlock4())
                            .setBlock5(oldBG.getBlock5());
                    newStation.setBlockGroup(newBG);
                }
                stationTemplates.add(newStation);
            }
        }
        return stationTemplates;
    }

    /**
     * Clones the lines and their stations from the source session into the target session,
     * one line at a time, each line in its own session and transaction.
     *
     * @param farmName      the name of the farm
     * @param farm          the farm instance
     * @param packShedName  the packing shed name
     * @param packingShed   the packing shed instance
     * @param targetSession the session to clone to
     * @param sourceSession the session to clone from
     * @param system        the system
     * @param identityToken optional identity tokens
     * @return the target session
     */
    @Override
    public Uni<PackingSession<?>> cloneLinesAndStationsParallel(String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, PackingSession<?> targetSession, PackingSession<?> sourceSession, ISystems<?,?> system, UUID... identityToken)
    {

        // Look up the SessionFactory
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Process lines sequentially, using one transaction per line
        return Multi.createFrom()
                .iterable(sourceSession.getLines())
                .onItem().transformToUniAndConcatenate(oldLine ->
                        sessionFactory.openSession()
                                .chain(s -> s.withTransaction(tx ->
                                            // 1) Create and attach the line (without stations)
                                            cloneSessionLineTransactional(s, farmName, farm, packShedName, packingShed, targetSession, sourceSession, oldLine, system, identityToken)
                                                    // 2) Clone ALL stations for this line sequentially inside the same transaction
                                                    .chain(newLine -> dispatchStationCloneEventsSequential(farmName, farm, packShedName, packingShed, targetSession, newLine, buildStationTemplates(oldLine, newLine.getName()), system, identityToken)
                                            .replaceWith(newLine))
                                )
                                // Close/release the session resources
                                .eventually((Supplier<Uni<?>>) s::close))
                )
                .collect().asList()
                .chain(createdLines ->
                        // Persist the target session in a new session and transaction
                        sessionFactory.withSession(s -> s.withTransaction(tx -> updateCache(s, targetSession.getId(), targetSession, system, identityToken)))
                                .eventually(() -> {
                                    /* no-op */
                                })
                                .replaceWith(targetSession)
                );
    }

    /**
     * Builds the metadata DTO used for farm updates and the shed's session metadata. When the DTO
     * has no status, it is derived from the dates: an end date gives Finalized, otherwise a start
     * date gives Started, otherwise Planned. For example, a session with a start date and no end
     * date is reported as Started even if its status field says Planned. Missing steps become an
     * empty completed-steps DTO.
     */
    private PackingSessionMetaDataDTO buildMetaDataDto(String sessionName, PackingSession<?> packingSession)
    {
        PackingSessionMetaDataDTO metaData = new PackingSessionMetaDataDTO();
        metaData.setPackingSessionName(sessionName);
        metaData.setPackingSessionEndDate(packingSession.getEndDate());
        metaData.setReportName(packingSession.getReportName());
        metaData.setPackingSessionPlanningDate(packingSession.getPlanningDate());
        metaData.setPackingSessionStartDate(packingSession.getStartDate());
        metaData.setPackingSessionId(packingSession.getId());
        metaData.setPackingSessionSeason(getCurrentSeason());
        if (metaData.getStatus() == null)
        {
            if (metaData.getPackingSessionEndDate() != null)
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionFinalized.toString());
            } else if (metaData.getPackingSessionStartDate() != null)
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
            } else
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionPlanned.toString());
            }
        }
        if (metaData.getSteps() == null)
        {
            metaData.setSteps(new PackingSessionCompletedStepsDTO());
        }
        metaData.setSystem(packingSession!=null?packingSession.isSystem(): false);
        // An exception while reading the bonus structure is ignored, and the DTO is left without
        // one.
        try
        {
            metaData.setBonusStructure(packingSession.getBonusStructure());
        } catch (Throwable ignore)
        {
        }
        return metaData;
    }

    /**
     * Clones the templates one at a time in list order, each waiting for the previous one to
     * finish. The first failure stops the rest and fails the Uni, while the stations created
     * before it stay on the line.
     */
    private Uni<Void> dispatchStationCloneEventsSequential(String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, PackingSession<?> targetSession, SessionLine sessionLine, List<Station<?>> stationTemplates, ISystems<?,?> system, UUID... identityToken)
    {
        if (stationTemplates.isEmpty())
        {
            return Uni.createFrom().voidItem();
        }

        // Execute station clones strictly in-order. Each clone is performed in the same transaction.
        return Multi.createFrom().iterable(stationTemplates)
                .onItem().transformToUniAndConcatenate(stationTemplate ->
                        cloneSessionStationTransactional(farmName, farm, packShedName, packingShed, targetSession, sessionLine, stationTemplate, system, identityToken)
                                .replaceWithVoid()
                )
                .collect().asList()
                .replaceWithVoid();
    }

    /**
     * Clones a session station returning the saved station
     *
     * @param farmName       the farm name
     * @param farm           the farm object
     * @param packShedName   the packing shed name
     * @param packingShed    the packing shed object
     * @param targetSession  the target session
     * @param sessionLine    the target line
     * @param stationTemplate the template station
     * @param system         the system
     * @param identityToken  optional identity tokens
     * @return the created station
     */
    Uni<Station<?>> cloneSessionStationTransactional(String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, PackingSession<?> targetSession, SessionLine sessionLine, Station<?> stationTemplate, ISystems<?,?> system, UUID... identityToken)
    {
        // The station service is looked up on every call. The station it creates, not the
        // template, is what gets added to the line.
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

        log.trace("Cloning station - " + stationTemplate.getStationNumber() + " for line " + sessionLine.getName());
        return stationService
                .createStation(farmName, farm, packShedName, sessionLine, stationTemplate.getStationNumber(), stationTemplate, targetSession, system, identityToken)
                .chain(createdStation -> {
                    // The line records the created station together with the target session.
                    sessionLine.addStation(createdStation, targetSession);
                    return Uni.createFrom().item(createdStation);
                });

    }

    /**
     * Finalizes a session. It sets status Finalized, stamps an end date when there is none, clears
     * the system flag and caches the session. It then writes the report name, end date and status
     * classifications directly and persists through updateCache. When the farm knows the session's
     * packshed, it publishes farm metadata and updates the shed metadata, and in every case it
     * finally publishes the season persist message. The Uni yields the session object that was
     * passed in.
     */
    @Override
    public Uni<PackingSession<?>> endSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, String sessionName, UUID sessionId, PackingSession<?> packingSession, String newSessionName, ISystems<?,?> system, UUID... identityToken)
    {
        log.info("🏁 Ending session: '{}' with ID: {} and planning new session: '{}' with session: {}", sessionName, sessionId, newSessionName, session.hashCode());

        packingSession.setStatus(PackingSessionStatus.PackingSessionFinalized);
        // An existing end date is kept, so ending the same session twice keeps the first end time.
        if (packingSession.getEndDate() == null) packingSession.setEndDate(OffsetDateTime.now());
        packingSession.setSystem(false);

        // Cache the finalized session
        sessions.put(sessionId, packingSession);

        // Update arrangement via REST client
        Map<String, String> classificationUpdates = new LinkedHashMap<>();
        // The report name classification is written only here, because updateCache syncs only the
        // status and the three dates.
        classificationUpdates.put(PackingSessionClassifications.ReportName.toString(), packingSession.getReportName());
        // getEndDate cannot be null here because of the default set above.
        classificationUpdates.put(PackingSessionClassifications.PackingSessionEndDate.toString(), packingSession.getEndDate().format(DateTimeFormatter.ISO_DATE_TIME));
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStatus.toString(), packingSession.getStatus().toString());

        ArrangementUpdateDTO updateDto = new ArrangementUpdateDTO();
        updateDto.setArrangementId(packingSession.getId());

        RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
        classificationsEntry.setAddOrUpdate(classificationUpdates);
        updateDto.setClassifications(classificationsEntry);

        log.trace("📤 Sending updateArrangement REST call for endSession {}", packingSession.getId());

        return restClients.updateArrangement("GraderSystem", updateDto)
                .invoke(resp -> log.trace("✅ updateArrangement REST response for endSession {}", packingSession.getId()))
                .chain(res -> updateCache(session, sessionId, packingSession, system, identityToken))
                .chain(updatedSession ->
                {
                    // The shed comes from the farm passed in, looked up by the session's packshed
                    // id. With no id, or no match on the farm, both metadata steps are skipped.
                    PackingShed<?> packingShed = null;
                    if (packingSession.getPackshedId() != null)
                    {
                        packingShed = farm.getPackingShed(packingSession.getPackshedId());
                    }

                    PackingShed<?> finalPackingShed = packingShed;

                    // Whether or not a shed was found, the season persist message is published
                    // after the metadata steps succeed; publishSeasonSessionPersist falls back to
                    // other shed ids when none is given.
                    return (finalPackingShed != null
                            ? createFarmPackingSessionMetaData(session, farm, finalPackingShed, sessionName, packingSession)
                            : Uni.createFrom().voidItem())
                            .chain(() ->
                            {
                                if (finalPackingShed == null)
                                {
                                    return Uni.createFrom()
                                            .item(packingSession);
                                }
                                ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);
                                PackingSessionMetaDataDTO metaDataDTO = buildMetaDataDto(sessionName, packingSession);
                                return metaDataService
                                        .updateSessionsMetaData(session, finalPackingShed, metaDataDTO)
                                        .replaceWith(packingSession);
                            })
                            .invoke(() -> publishSeasonSessionPersist(farm, finalPackingShed, packingSession));
                });
    }

    /**
     * Sends the season persist message for a finalized session. The farm id falls back to the
     * system farm id when no farm is given. The shed id is taken from the shed, then from the
     * session's packshed id, then from the system packing shed id. Nothing is sent when the
     * publisher was not injected or the session is null.
     */
    private void publishSeasonSessionPersist(Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession)
    {
        if (seasonSessionPersistPublisher == null || packingSession == null)
        {
            return;
        }

        UUID farmId = farm != null ? farm.getId() : getSystemFarmId();
        UUID shedId = null;
        if (packingShed != null && packingShed.getId() != null)
        {
            shedId = packingShed.getId();
        }
        if (shedId == null)
        {
            shedId = packingSession.getPackshedId();
        }
        if (shedId == null)
        {
            shedId = getSystemPackingShedId();
        }

        UWEServerMessage persistMessage = new UWEServerMessage()
                .setFarmId(farmId)
                .setPackshedId(shedId)
                .setPackingSessionId(packingSession.getId());

        // The source entry marks the message as coming from session finalization.
        persistMessage.getData()
                      .put("source", "session-finalized");

        seasonSessionPersistPublisher.send(persistMessage);
    }

    /**
     * Builds a PackingSession for the given arrangement, returning the cached session when present
     * and otherwise creating it from the arrangement and loading its state.
     *
     * @param session        Hibernate session
     * @param packingSession the session arrangement
     * @return the packing session
     */
    @Override
    public Uni<PackingSession<?>> toPackingSessionRefresh(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, IArrangement<?,?> packingSession, ISystems<?,?> system, UUID... identityToken)
    {
        // The arrangement id is converted through its string form. A string that is not a UUID
        // throws IllegalArgumentException at call time.
        UUID sessionId = UUID.fromString(packingSession.getId().toString());
        log.info("🔄 Refreshing packing session from arrangement: {} with session: {}", sessionId, session.hashCode());

        PackingSession<?> refreshedSession = sessions.get(sessionId);

        // A cached session is returned as it is. No REST call is made, and none of its fields are
        // updated from the arrangement passed in.
        if (refreshedSession != null)
        {
            log.trace("✅ Found session in cache: {}", sessionId);
            return Uni.createFrom().item(refreshedSession);
        }

        // Create new session from arrangement and load state from ActivityMaster if available
        return createSessionFromArrangement(session, sessionId)
                .onItem().transform(ps ->
                {
                    try
                    {
                        // A session without a report name classification is named "Session
                        // <arrangement id>".
                        if (ps.getReportName() == null)
                        {
                            ps.setReportName("Session " + packingSession.getId());
                        }
                    } catch (Exception e)
                    {
                        log.warn("⚠️ Could not set report name: {}", e.getMessage());
                    }
                    // The arrangement's effective-to date stands in for the end date only when the
                    // classifications stored none.
                    if (ps.getEndDate() == null && packingSession.getEffectiveToDate() != null)
                    {
                        ps.setEndDate(packingSession.getEffectiveToDate());
                    }
                    // If the farm has no shed for the stored packshed id, the farm's system shed
                    // is used and its id is written onto the session. If there is no system shed
                    // either, the packshed id stays as it was.
                    PackingShed<?> shed = farm.getPackingShed(ps.getPackshedId());
                    if (shed == null)
                    {
                        shed = farm.getSystemPackingShed();
                        if (shed != null)
                        {
                            ps.setPackshedId(shed.getId());
                        }
                    }
                    return ps;
                })
                // load resource item state (if any) to populate stations/groups
                .chain(ps -> loadSessionState(session, ps, system)
                        .invoke(loaded ->
                        {
                            // The session is cached under the arrangement id once its state has
                            // been merged. loadSessionState is called here with no identity
                            // tokens.
                            log.trace("✅ Created new session from arrangement and cached: {}", sessionId);
                            sessions.put(sessionId, loaded);
                        }));
    }

    /**
     * Updates the cache with the provided packing session.
     *
     * @param session       The Hibernate session
     * @param sessionKey    The UUID of the session to cache
     * @param packingSession The packing session to cache
     * @return A Uni containing the cached packing session
     */
    @Override
    public Uni<PackingSession<?>> updateCache(Mutiny.Session session, UUID sessionKey, PackingSession<?> packingSession, ISystems<?,?> system, UUID... identityToken)
    {
        log.trace("🔄 Updating cache for session: {} (stateId: {})", sessionKey, packingSession.getStateId());
        // Cached first, so the cache holds this object even when the REST steps below fail.
        sessions.put(sessionKey, packingSession);

        // Defaults are applied before serializing, so they reach both the state JSON and the
        // status and planning date classifications in step 4.
        if (packingSession.getStatus() == null) packingSession.setStatus(PackingSessionStatus.PackingSessionPlanned);
        if (packingSession.getPlanningDate() == null) packingSession.setPlanningDate(OffsetDateTime.now());

        // 1. Update the main session state via REST client
        log.trace("💾 Step 1: Updating main session state for {} (stateId: {})", packingSession.getId(), packingSession.getStateId());
        // Serialized once. The same bytes serve the update and, if the update fails, the
        // recreation of the item.
        byte[] json = writeValueAsBytes(packingSession);

        ResourceItemUpdateDataDTO stateUpdateDto = new ResourceItemUpdateDataDTO();
        stateUpdateDto.setResourceItemId(packingSession.getStateId());
        stateUpdateDto.setData(json);

        // Any failure of the update, not only a missing item, leads to a create that uses the
        // state id as key and the same bytes. If that create also fails, the whole Uni fails.
        return restClients.updateResourceItemData("GraderSystem", stateUpdateDto)
                .onFailure().recoverWithUni(err -> {
                    log.warn("⚠️ Main session state resource missing for {}, recreating at ID {}", packingSession.getId(), packingSession.getStateId());

                    ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
                    createDto.setKey(packingSession.getStateId());
                    createDto.setType(PackingSessionClassifications.PackingSessionState.toString());
                    createDto.setDataValue(packingSession.getName());
                    createDto.setData(json);

                    return restClients.createResourceItem("GraderSystem", createDto);
                })
                .onItem().invoke(() -> log.trace("✅ Step 1 complete: main session state updated"))

                // 3. Update the results resources
                .chain(ignored -> {
                    log.trace("🔍 Step 3: Finding arrangement via REST for session {}", packingSession.getId());
                    ArrangementFindDTO findDto = new ArrangementFindDTO();
                    findDto.setArrangementId(packingSession.getId());
                    findDto.setIncludes(java.util.List.of(ArrangementDataIncludes.Resources));
                    // The arrangement is looked up on every call to get the current result item
                    // links, since chainResourceUpdate may have changed them during an earlier
                    // call.
                    return restClients.findArrangement("GraderSystem", findDto);
                })
                .chain(arrangementDto -> {
                    // With no arrangement or no resource map, every result type takes the create
                    // path in chainResourceUpdate.
                    Map<String, String> resources = arrangementDto != null ? arrangementDto.getResources() : null;
                    Uni<?> chain = Uni.createFrom().voidItem();

                    // The five result types are written one after another in this order: scale,
                    // barcode, intake scale, intake barcode, waste. A null results map is stored
                    // as an empty map.
                    chain = chainResourceUpdate(chain, resources, PackingSessionClassifications.PackingSessionScaleResults.toString(), 
                            () -> writeValueAsBytes(Optional.ofNullable(packingSession.getScaleResults()).orElseGet(HashMap::new)), 
                            packingSession.getId(), "Scale");
                            
                    chain = chainResourceUpdate(chain, resources, PackingSessionClassifications.PackingSessionBarcodeResults.toString(), 
                            () -> writeValueAsBytes(Optional.ofNullable(packingSession.getBarcodeResults()).orElseGet(HashMap::new)), 
                            packingSession.getId(), "Barcode");
                            
                    chain = chainResourceUpdate(chain, resources, PackingSessionClassifications.PackingSessionIntakeScaleResults.toString(), 
                            () -> writeValueAsBytes(Optional.ofNullable(packingSession.getIntakeScaleResults()).orElseGet(HashMap::new)), 
                            packingSession.getId(), "Intake Scale");
                            
                    chain = chainResourceUpdate(chain, resources, PackingSessionClassifications.PackingSessionIntakeBarcodeResults.toString(), 
                            () -> writeValueAsBytes(Optional.ofNullable(packingSession.getIntakeBarcodeResults()).orElseGet(HashMap::new)), 
                            packingSession.getId(), "Intake Barcode");
                            
                    chain = chainResourceUpdate(chain, resources, PackingSessionClassifications.PackingSessionWasteResults.toString(), 
                            () -> writeValueAsBytes(Optional.ofNullable(packingSession.getWasteResults()).orElseGet(HashMap::new)), 
                            packingSession.getId(), "Waste");

                    return chain;
                })
                .onItem().invoke(() -> log.trace("✅ All results resources updated"))

                // 4. Update classifications (status and dates)
                .chain(ignored -> {
                    log.trace("📝 Step 4: Syncing arrangement classifications for session {}", packingSession.getId());
                    Map<String, String> classificationUpdates = new LinkedHashMap<>();
                    // Null dates are sent as null values, which the LinkedHashMap allows. The
                    // status cannot be null here because of the default set at the start.
                    classificationUpdates.put(PackingSessionClassifications.PackingSessionStatus.toString(), packingSession.getStatus().toString());
                    classificationUpdates.put(PackingSessionClassifications.PackingSessionPlanningDate.toString(), packingSession.getPlanningDate() != null ? packingSession.getPlanningDate().format(DateTimeFormatter.ISO_DATE_TIME) : null);
                    classificationUpdates.put(PackingSessionClassifications.PackingSessionStartDate.toString(), packingSession.getStartDate() != null ? packingSession.getStartDate().format(DateTimeFormatter.ISO_DATE_TIME) : null);
                    classificationUpdates.put(PackingSessionClassifications.PackingSessionEndDate.toString(), packingSession.getEndDate() != null ? packingSession.getEndDate().format(DateTimeFormatter.ISO_DATE_TIME) : null);

                    ArrangementUpdateDTO updateDto = new ArrangementUpdateDTO();
                    updateDto.setArrangementId(packingSession.getId());
                    RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
                    classificationsEntry.setAddOrUpdate(classificationUpdates);
                    updateDto.setClassifications(classificationsEntry);

                    return restClients.updateArrangement("GraderSystem", updateDto);
                })
                .replaceWith(packingSession);
    }
    
    /**
     * Appends one result write to the chain, so the writes run in sequence. The data supplier is
     * called only when this step runs, so the bytes reflect the session at that moment rather than
     * when the chain was built. A linked item is updated in place. If the update fails, or no item
     * is linked, a new item is created and linked under the same type, which replaces the link; a
     * deleted scale item, for example, gets a new one whose id then appears under the scale
     * results resource.
     */
    private Uni<?> chainResourceUpdate(Uni<?> chain, Map<String, String> resources, String resourceType, Supplier<byte[]> dataSupplier, UUID sessionId, String label) {
        return chain.chain(ignored -> {
            byte[] data = dataSupplier.get();
            String resourceIdStr = resources != null ? resources.get(resourceType) : null;
            
            if (resourceIdStr != null) {
                log.trace("💾 Updating {} results via REST for session {}", label, sessionId);
                ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
                // A linked id that is not a UUID throws here and fails the chain rather than
                // taking the create path, because the recovery wraps only the REST call.
                updateDto.setResourceItemId(UUID.fromString(resourceIdStr));
                updateDto.setData(data);
                return restClients.updateResourceItemData("GraderSystem", updateDto)
                        .replaceWithVoid()
                        .onFailure().recoverWithUni(err -> {
                            log.warn("⚠️ Failed to update {} results for session {}, creating...", label, sessionId);
                            return createAndLinkResource(resourceType, data, sessionId);
                        });
            } else {
                log.trace("ℹ️ {} resource not found in arrangement for session {}, creating...", label, sessionId);
                return createAndLinkResource(resourceType, data, sessionId);
            }
        });
    }

    /**
     * Creates a result item with a server-assigned id and the arrangement id as its data value,
     * then links it on the arrangement under the given resource type.
     */
    private Uni<Void> createAndLinkResource(String resourceType, byte[] data, UUID arrangementId) {
        ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
        createDto.setType(resourceType);
        createDto.setDataValue(arrangementId.toString());
        createDto.setData(data);
        
        return restClients.createResourceItem("GraderSystem", createDto)
                .chain(newRi -> {
                    ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                    linkDto.setArrangementId(arrangementId);
                    RelationshipUpdateEntry resourcesEntry = new RelationshipUpdateEntry();
                    resourcesEntry.setAddOrUpdate(Map.of(resourceType, newRi.getResourceItemId().toString()));
                    linkDto.setResources(resourcesEntry);
                    return restClients.updateArrangement("GraderSystem", linkDto);
                })
                .replaceWithVoid();
    }

    /**
     * Decompresses compressed data.
     *
     * @param compressedData The compressed data
     * @return The decompressed data
     */
    private byte[] decompressData(byte[] compressedData)
    {
        // Null or empty input gives an empty array, which loadSessionState then turns into "{}".
        if (compressedData == null || compressedData.length == 0)
        {
            return new byte[0];
        }

        // The output buffer starts at twice the input size, 4096 bytes for a 2048-byte input for
        // example, and grows as needed.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length * 2))
        {

            // Reads in 8192-byte chunks until read returns -1 at the end of the stream. With a
            // non-empty buffer a read never returns 0, so the loop ends only at end of stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = gis.read(buffer)) > 0)
            {
                bos.write(buffer, 0, bytesRead);
            }
            // The GZIPInputStream constructor throws ZipException when the first two bytes are not
            // the gzip magic number, as with JSON that starts with '{'. The catch below then
            // returns the input unchanged.
            return bos.toByteArray();
        } catch (ZipException e)
        {
            // Not a gzip file, return as is
            return compressedData;
        } catch (IOException e)
        {
            // Any other read failure, such as a truncated stream, fails the load so the
            // stored state is not replaced.
            log.error("❌ Error decompressing data", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates a PackingSession from an arrangement item via REST client.
     *
     * @param session       The Hibernate session
     * @param arrangementId The UUID of the arrangement
     * @return A Uni containing the PackingSession, holding only its id if the arrangement is not found
     */
    private Uni<PackingSession<?>> createSessionFromArrangement(Mutiny.Session session, UUID arrangementId)
    {
        log.trace("🔄 Creating session from arrangement via REST: {}", arrangementId);

        // The id is set first, so every return path, including the not-found one, gives a session
        // holding at least its id.
        PackingSession<?> packingSession = new PackingSession<>();
        packingSession.setId(arrangementId);

        ArrangementFindDTO findDto = new ArrangementFindDTO();
        findDto.setArrangementId(arrangementId);
        // The classifications hold the scalar fields and ids. The resources are needed only for
        // the timesheet item id.
        findDto.setIncludes(java.util.List.of(
            ArrangementDataIncludes.Classifications,
            ArrangementDataIncludes.Resources
        ));

        return restClients.findArrangement("GraderSystem", findDto)
                .chain(arrDto -> {
                    if (arrDto == null)
                    {
                        log.warn("⚠️ Arrangement not found via REST for {}", arrangementId);
                        return Uni.createFrom().item(packingSession);
                    }

                    Map<String, String> classifications = arrDto.getClassifications();
                    Map<String, String> resources = arrDto.getResources();

                    // With no classifications there is nothing to map, so the id-only session is
                    // returned and the farm is not loaded.
                    if (classifications == null || classifications.isEmpty())
                    {
                        log.warn("⚠️ No classifications found for arrangement {}", arrangementId);
                        return Uni.createFrom().item(packingSession);
                    }

                    // Map the classifications back to packing session fields
                    String reportName = classifications.get(PackingSessionClassifications.ReportName.toString());
                    if (!Strings.isNullOrEmpty(reportName)) packingSession.setReportName(reportName);

                    String statusStr = classifications.get(PackingSessionClassifications.PackingSessionStatus.toString());
                    if (!Strings.isNullOrEmpty(statusStr))
                    {
                        try
                        {
                            // An unknown status name is logged and the status left unset.
                            // updateCache and getSessionFresh later default a null status to
                            // Planned.
                            packingSession.setStatus(PackingSessionStatus.valueOf(statusStr));
                        } catch (IllegalArgumentException e)
                        {
                            log.warn("⚠️ Invalid session status: {}", statusStr);
                        }
                    } else
                    {
                        log.trace("No Status classification for arrangement {}", arrangementId);
                    }

                    configureSessionDatesFromClassifications(classifications, packingSession);

                    String stateIdStr = classifications.get(PackingSessionClassifications.PackingSessionState.toString());
                    if (!Strings.isNullOrEmpty(stateIdStr))
                    {
                        // Malformed UUIDs in the state, farm and packshed classifications are
                        // ignored silently, leaving those fields null.
                        try { packingSession.setStateId(UUID.fromString(stateIdStr)); } catch (IllegalArgumentException ignore) {}
                    }

                    String farmIdStr = classifications.get(PackingSessionClassifications.PackingSessionFarmID.toString());
                    if (!Strings.isNullOrEmpty(farmIdStr))
                    {
                        try { packingSession.setFarmId(UUID.fromString(farmIdStr)); } catch (IllegalArgumentException ignore) {}
                    }

                    String packshedIdStr = classifications.get(PackingSessionClassifications.PackingSessionPackshedID.toString());
                    if (!Strings.isNullOrEmpty(packshedIdStr))
                    {
                        try { packingSession.setPackshedId(UUID.fromString(packshedIdStr)); } catch (IllegalArgumentException ignore) {}
                    }

                    String compressedStr = classifications.get(PackingSessionClassifications.PackingSessionCompressed.toString());
                    if (!Strings.isNullOrEmpty(compressedStr))
                    {
                        try {
                            // parseBoolean never throws: "true" in any letter case gives true, and
                            // any other text gives false.
                            packingSession.setCompressed(Boolean.parseBoolean(compressedStr));
                        } catch (Throwable e) {
                            log.fatal("Cannot determine compression status of session", e);
                        }
                    } else {
                        // A missing compressed classification counts as compressed, so state saved
                        // without the flag is passed through decompressData on load.
                        packingSession.setCompressed(true);
                    }

                    if (resources != null) {
                        String tsResIdStr = resources.get(StaffClassifications.SessionStaffTimesheetsResourceItem.toString());
                        if (tsResIdStr != null) {
                            // The timesheet item id comes from the arrangement resources, not the
                            // classifications, and a malformed value is ignored.
                            try { packingSession.setTimeSheetsResourceId(UUID.fromString(tsResIdStr)); } catch (Throwable ignore) {}
                        }
                    }

                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    Uni<PackingSession<?>> base = Uni.createFrom().item(packingSession);

                    // When a farm id is known, the farm is loaded and set on the session before it
                    // is returned, and a failure there fails the whole creation.
                    if (packingSession.getFarmId() != null)
                    {
                        base = enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                .chain(system -> farmService.getFarm(session, packingSession.getFarmId(), system, identityToken)
                                                        .onItem().invoke((Consumer<Farm>) packingSession::setFarm)
                                                        .replaceWith(packingSession))));
                    }
                    return base;
                });
    }

    /**
     * Zone whose offset is given to date strings stored without one.
     */
    ZoneId catZone = ZoneId.of("Africa/Harare");
    /**
     * Captured once, when the service is created. Since the service is a singleton, every fallback
     * parse uses the offset the zone had at that moment.
     */
    LocalDateTime now = LocalDateTime.now();

    /**
     * Copies the start, planning and end dates from the classifications. Each value is first
     * parsed as an ISO date-time with an offset. If that fails, it is parsed as a local date-time
     * and given catZone's offset at now. If that fails too, the field is left unchanged, as it is
     * for an empty or missing string.
     */
    private void configureSessionDatesFromClassifications(Map<String, String> classifications, PackingSession<?> session)
    {
        String startDateStr = classifications.get(PackingSessionClassifications.PackingSessionStartDate.toString());
        if (!Strings.isNullOrEmpty(startDateStr))
        {
            try
            {
                // The format written by updateCache and planNewSession, ISO_DATE_TIME with an
                // offset, parses on this first attempt.
                session.setStartDate(OffsetDateTime.parse(startDateStr));
            } catch (DateTimeParseException dtpe)
            {
                try
                {
                    // A value without an offset, such as <date>T<time>, takes this path. Any
                    // failure here is swallowed, leaving the start date unset.
                    session.setStartDate(LocalDateTime.parse(startDateStr)
                            .atOffset(catZone.getRules().getOffset(now)));
                } catch (Throwable e)
                {
                }
            }
        }

        String planningDateStr = classifications.get(PackingSessionClassifications.PackingSessionPlanningDate.toString());
        if (!Strings.isNullOrEmpty(planningDateStr))
        {
            try
            {
                session.setPlanningDate(OffsetDateTime.parse(planningDateStr));
            } catch (DateTimeParseException dtpe)
            {
                try
                {
                    // Planning dates use the same fallback as start dates.
                    session.setPlanningDate(LocalDateTime.parse(planningDateStr)
                            .atOffset(catZone.getRules().getOffset(now)));
                } catch (Throwable e)
                {
                }
            }
        }

        String endDateStr = classifications.get(PackingSessionClassifications.PackingSessionEndDate.toString());
        if (!Strings.isNullOrEmpty(endDateStr))
        {
            try
            {
                session.setEndDate(OffsetDateTime.parse(endDateStr));
            } catch (DateTimeParseException dtpe)
            {
                try
                {
                    // End dates use the same fallback. A value that fails both parses leaves any
                    // end date already set on the session in place.
                    session.setEndDate(LocalDateTime.parse(endDateStr)
                            .atOffset(catZone.getRules().getOffset(now)));
                } catch (Throwable e)
                {
                }
            }
        }
    }
}
