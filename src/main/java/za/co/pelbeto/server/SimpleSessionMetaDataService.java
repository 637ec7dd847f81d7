/*
 * Keeps, per packing shed, a list of packing-session metadata entries. The list is stored as a
 * JSON array in a REST resource item keyed by the shed id and mirrored in a static map of shed id
 * to (session id to entry). Reads go through getPackingShedSessionMetaData, which serves the
 * cached map when present. Otherwise it fetches the item, creating an empty one if the fetch
 * fails, and then fills the cache. Writes go through persist, which serializes the whole list,
 * updates or else creates the resource item, and only then replaces the shed's cache entry.
 * refreshSessionsMetaData runs attachResultsFromSession over entries lacking results, then
 * persists the list.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Singleton
@Log4j2
public class SimpleSessionMetaDataService implements ISessionMetaDataService, IUWESystem
{
    @Inject
    private RestClients restClients;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    private final static TypeMappings TYPE_MAPPINGS = Mappers.getMapper(TypeMappings.class);

    // Simple per-shed cache of session metadata, keyed by packingSessionId
    private static final Map<UUID, Map<UUID, PackingSessionMetaDataDTO>> cache = new ConcurrentHashMap<>();

    /* ---------- public API to force refresh of sessions metadata ---------- */
    @Override
    public Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, UUID packingShedId)
    {
        // Use cached entries when present, otherwise load from the backing store
        Uni<List<PackingSessionMetaDataDTO>> source =
                cache.containsKey(packingShedId)
                        ? Uni.createFrom().item(new ArrayList<>(cache.get(packingShedId).values()))
                        : getPackingShedSessionMetaData(session, packingShedId);

        // attachResultsFromSession changes each entry in place, so the persisted and returned list
        // holds the same objects that are cached. The full list is written back even when no entry
        // needed results.
        return source.chain(list -> ensureResultsFromSessions(session, list)
                .chain(updated -> persist(session, packingShedId, updated).replaceWith(updated)));
    }

    @Override
    public void clearCache()
    {
        // The logged count is the number of sheds cached, not the number of metadata entries.
        log.info("Clearing all session metadata cache entries ({} sheds)", cache.size());
        cache.clear();
    }

    @Override
    public void clearCache(UUID packingShedId)
    {
        if (packingShedId == null)
        {
            return;
        }
        // Removing a shed that was never cached is a silent no-op; the next read for it goes back
        // to REST.
        if (cache.remove(packingShedId) != null)
        {
            log.info("Cleared session metadata cache for shed {}", packingShedId);
        }
    }

    /* ---------- startup / bootstrap ---------- */
    @Inject
    void setup()
    {
        // Runs once after field injection, and only when both a system farm and a system packing
        // shed are configured. The load is fire-and-forget: startup does not wait for it, and a
        // failure is only logged.
        if (getSystemFarmId() != null && getSystemPackingShedId() != null)
        {
            // The session opened here lives only for this load, so the sole lasting effect is the
            // shed's entry in the static cache.
            IGuiceContext.get(Mutiny.SessionFactory.class).withSession(session -> {
                log.info("Loading system packing shed session metadata on startup for farm ");
               return getPackingShedSessionMetaData(session, getSystemPackingShedId());
            }).subscribe().with(list -> {}, err -> log.error("Failed to load system packing shed session metadata on startup", err));
        }
    }

    /* ---------- public API ---------- */

    @Override
    public Uni<PackingSessionMetaDataDTO> getSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed, UUID sessionId)
    {
        // Returns null both when the shed has no entries and when no entry has the given session
        // id. The first match wins, though the cache holds at most one entry per id.
        return getPackingShedSessionMetaData(session, packingShed)
                .map(list -> {
                    if (list == null)
                    {
                        return null;
                    }
                    return list.stream()
                            .filter(md -> Objects.equals(md.getPackingSessionId(), sessionId))
                            .findFirst()
                            .orElse(null);
                });
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
    {
        // Passing a null shed fails on getId before any lookup; only a null id reaches the
        // empty-list guard below.
        return getPackingShedSessionMetaData(session, packingShed.getId());
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, UUID packingShedId)
    {
        // The empty list is not cached, so a later call with a real id still loads normally.
        if (packingShedId == null)
        {
            log.warn("No packing shed passed in for the metadata fetch");
            return Uni.createFrom().item(new ArrayList<>());
        }

        if (cache.containsKey(packingShedId))
        {
            // A fresh list is returned, so callers may add or remove items without touching the
            // cached map. The items themselves are the cached objects, and changes to them show in
            // the cache at once.
            List<PackingSessionMetaDataDTO> cached = new ArrayList<>(cache.get(packingShedId).values());
            return Uni.createFrom().item(cached);
        }

        // Tries to load the metadata resource item by id from REST. If not found, creates an empty one.
        return restClients.getResourceItemData("GraderSystem", packingShedId)
                .onFailure().recoverWithUni(err -> {
                    // Any fetch failure, not just a missing item, is treated as absent. An empty
                    // item is then created, and the pipeline continues as if "[]" had been read.
                    log.warn("⚠️ SessionMetaData resource item {} not found; creating new via REST. Error: {}", packingShedId, err.getMessage());

                    var createDto = new ResourceItemCreateDTO();
                    createDto.setKey(packingShedId);
                    createDto.setType("SessionMetaDataJson");
                    createDto.setDataValue("metadata");
                    // The create call's own result is discarded; "[]" is fed on so the mapping
                    // below parses it to an empty list and caches that.
                    createDto.setData("[]".getBytes());
                    return restClients.createResourceItem("GraderSystem", createDto)
                            .replaceWith("[]".getBytes());
                })
                .map(bytes -> {
                    List<PackingSessionMetaDataDTO> list;
                    // Null or zero-length bytes count as an empty list rather than a parse error.
                    if (bytes == null || bytes.length == 0)
                    {
                        list = new ArrayList<>();
                    }
                    else
                    {
                        try
                        {
                            var om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                            list = om.readerFor(new TypeReference<List<PackingSessionMetaDataDTO>>() {})
                                    .readValue(bytes);
                        }
                        catch (IOException e)
                        {
                            // The failure is passed on to the caller and nothing is cached for
                            // this shed.
                            log.error("Failed to deserialize session metadata for shed {}", packingShedId, e);
                            throw new UncheckedIOException(e);
                        }
                    }
                    // Entries with a null id, or null entries, are left out of the cache but still
                    // appear in the returned list. With duplicate ids, the later entry wins in the
                    // cache.
                    cache.put(packingShedId, toMap(list));
                    return list;
                });
    }

    @Override
    public Uni<PackingSessionMetaDataDTO> processMetaData(Mutiny.Session session, PackingSessionMetaDataDTO metadata,
                                                          AtomicBoolean first,
                                                          Set<java.util.UUID> metadataIds,
                                                          PackingShed<?> packingShed,
                                                          IPackingSessionService<?> sessionService,
                                                          TreeSet<PackingSessionMetaDataDTO> uniqueMetaData)
    {
        // Records the metadata without further processing
        uniqueMetaData.add(metadata);
        // The entry itself is returned unchanged; where it lands in uniqueMetaData depends on that
        // set's own comparator.
        metadataIds.add(metadata.getPackingSessionId());

        return Uni.createFrom().item(metadata);
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> shed, List<PackingSessionMetaDataDTO> sessions)
    {
        // The list is stored as given, replacing the whole stored array and cache entry for the
        // shed. Nothing is merged with what was there before.
        return persist(session, shed.getId(), sessions)
                .replaceWith(sessions);
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> shed, PackingSessionMetaDataDTO sessionMetadata)
    {
        // The map is a copy, but its values are the cached objects. If the shed is not cached, the
        // stored list is loaded into the cache first.
        return getPackingShedSessionMetaData(session, shed).chain(loaded -> {
            // The lookup by shed id is done after the load above, so the shed is cached here
            // unless deserialization failed, in which case the chain has already failed.
            Map<UUID, PackingSessionMetaDataDTO> snapshot = new ConcurrentHashMap<>(cache.getOrDefault(shed.getId(), new ConcurrentHashMap<>()));

            // Ensure only the one corresponds to sessionId is marked system = true; others false (if provided)
            if (sessionMetadata != null && sessionMetadata.getPackingSessionId() != null)
            {
                // Each cleared flag is set on the cached object itself, so other holders of these
                // entries see the change even before persist runs.
                for (var md : snapshot.values())
                {
                    md.setSystem(false);
                }
                // The new entry replaces any entry with the same session id. For example, with
                // cached A (system) and B, passing C leaves A and B false and C true, and persists
                // three entries. If C has A's id, it replaces A instead, and two are persisted.
                sessionMetadata.setSystem(true);
                snapshot.put(sessionMetadata.getPackingSessionId(), sessionMetadata);
            }

            // List order follows the map's iteration order, not the stored order.
            List<PackingSessionMetaDataDTO> sessions = new ArrayList<>(snapshot.values());
            return persist(session, shed.getId(), sessions)
                    .replaceWith(sessions);
        });
    }

    @Override
    public Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> shed)
    {
        return getPackingShedSessionMetaData(session, shed)
                .map(list -> {
                    if (list == null || list.isEmpty())
                    {
                        return null;
                    }
                    // The comparator puts entries with no planning date first, then later dates
                    // before earlier ones. So min returns an entry without a planning date if
                    // there is one, otherwise the one planned latest.
                    return list.stream()
                            .min(this::compareByLatest)
                            .orElseThrow();
                });
    }

    /* ---------- helpers ---------- */

    private Uni<Void> persist(Mutiny.Session session, UUID shedId, List<PackingSessionMetaDataDTO> list)
    {
        // Serialization happens eagerly, before the Uni is subscribed, so the bytes reflect the
        // list at call time.
        byte[] bytes = writeValueAsBytes(list);

        var updateDto = new ResourceItemUpdateDataDTO();
        updateDto.setResourceItemId(shedId); // expect 'key' to be the packing shed id
        updateDto.setData(bytes);

        return restClients.updateResourceItemData("GraderSystem", updateDto)
                .onFailure().recoverWithUni(err -> {
                    // Any update failure triggers a create with the same bytes. If that also
                    // fails, the failure reaches the caller and the cache is left as it was.
                    log.warn("⚠️ SessionMetaData resource item {} not found for update; creating new via REST. Error: {}", shedId, err.getMessage());
                    var createDto = new ResourceItemCreateDTO();
                    createDto.setKey(shedId);
                    createDto.setType("SessionMetaDataJson");
                    createDto.setDataValue("metadata");
                    createDto.setData(bytes);
                    return restClients.createResourceItem("GraderSystem", createDto);
                })
                .invoke(() -> cache.put(shedId, toMap(list)))
                .replaceWithVoid();
    }

    /**
     * Decorate a single metadata entry with computed results from its PackingSession and map to DTO.
     */
    @Override
    public Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Mutiny.Session session, PackingSessionMetaDataDTO metaDataDTO)
    {
        // A null entry or one without a session id is returned as is, with no lookup.
        if (metaDataDTO == null || metaDataDTO.getPackingSessionId() == null)
        {
            log.warn("No packing sess");
            return Uni.createFrom().item(metaDataDTO);
        }

        try
        {
            // The outer try only catches exceptions thrown while building this pipeline.
            // Exceptions thrown inside the map lambda become a failed Uni instead, and the caller
            // sees that failure.
            return packingSessionService.getSession(session, metaDataDTO.getPackingSessionId())
                    .map(packingSession -> {
                        // A session with no state id keeps the stored data, and results and lines
                        // are not computed. Status is only filled when missing, chosen from the
                        // dates. For example, an entry with start and end dates becomes finalized,
                        // and one with only a start date becomes started.
                        if (packingSession != null && packingSession.getStateId() == null)
                        {
                            if (metaDataDTO.getStatus() == null)
                            {
                                if (metaDataDTO.getPackingSessionEndDate() != null)
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionFinalized.toString());
                                else if (metaDataDTO.getPackingSessionStartDate() != null)
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
                                else
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionPlanned.toString());
                            }
                            return metaDataDTO;
                        }
                        // The live session's status always overrides the stored one. Dates, name
                        // and report name are filled only where the entry lacks them, so stored
                        // values win.
                        if (packingSession != null)
                        {
                            if (packingSession.getStatus() != null)
                                metaDataDTO.setStatus(packingSession.getStatus().toString());
                            if (metaDataDTO.getPackingSessionStartDate() == null && packingSession.getStartDate() != null)
                                metaDataDTO.setPackingSessionStartDate(packingSession.getStartDate());
                            if (metaDataDTO.getPackingSessionPlanningDate() == null && packingSession.getPlanningDate() != null)
                                metaDataDTO.setPackingSessionPlanningDate(packingSession.getPlanningDate());
                            if (metaDataDTO.getPackingSessionEndDate() == null && packingSession.getEndDate() != null)
                                metaDataDTO.setPackingSessionEndDate(packingSession.getEndDate());
                            if ((metaDataDTO.getPackingSessionName() == null || metaDataDTO.getPackingSessionName().isBlank()) && packingSession.getName() != null)
                                metaDataDTO.setPackingSessionName(packingSession.getName());
                            if ((metaDataDTO.getReportName() == null || metaDataDTO.getReportName().isBlank()) && packingSession.getReportName() != null)
                                metaDataDTO.setReportName(packingSession.getReportName());
                        }

                        // Results are set even if the mapper yields null; that entry will then be
                        // revisited by ensureResultsFromSessions on the next refresh.
                        ResultsDTO<?> computed = TYPE_MAPPINGS.toResultsDTO(packingSession);
                        metaDataDTO.setResults(computed);

                        // Line mapping failures are contained here so that a bad line map still
                        // leaves the computed results on the entry.
                        try { List<PackingSessionLineDTO> lines = TYPE_MAPPINGS.toPackingSessionLineDTOs(new ArrayList<>(packingSession.getLineMap().values()));
                            metaDataDTO.setLines(lines);
                        }
                        catch (Throwable t)
                        {
                            log.warn("Unable to map lines for session {}", metaDataDTO.getPackingSessionId(), t);
                        }
                        return metaDataDTO;
                    });
        }
        catch (Exception e)
        {
            log.error("Unable to compute results for session {}", metaDataDTO.getPackingSessionId(), e);
            return Uni.createFrom().item(metaDataDTO);
        }
    }

    private Uni<List<PackingSessionMetaDataDTO>> ensureResultsFromSessions(Mutiny.Session session, List<PackingSessionMetaDataDTO> metaDataDTOs)
    {
        // Only entries with null results are looked up. Each item is passed on after its call
        // completes, so the collected list keeps input order and holds the same objects, changed
        // in place.
        return Multi.createFrom().iterable(metaDataDTOs)
                .onItem()
                .call(item -> {
                            if (item.getResults() == null)
                            {
                                return attachResultsFromSession(session, item);
                            }
                            return Uni.createFrom().item(item);
                        }
                )
                .collect().asList();
    }

    private Map<UUID, PackingSessionMetaDataDTO> toMap(List<PackingSessionMetaDataDTO> list)
    {
        // The result is a new concurrent map, so each persist or load swaps the shed's whole cache
        // entry rather than editing the old one.
        Map<UUID, PackingSessionMetaDataDTO> map = new ConcurrentHashMap<>();
        if (list != null)
        {
            for (var md : list)
            {
                if (md != null && md.getPackingSessionId() != null)
                {
                    map.put(md.getPackingSessionId(), md);
                }
                else
                 log.warn("Skipping over metadata!");
            }
        }
        return map;
    }

    private int compareByLatest(PackingSessionMetaDataDTO a, PackingSessionMetaDataDTO b)
    {
        // Reversing nullsLast places null planning dates before every dated entry.
        Comparator<PackingSessionMetaDataDTO> cmp = Comparator
                .comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .reversed();
        return cmp.compare(a, b);
    }

    public Uni<List<PackingSessionMetaDataDTO>> removeSessionFromList(Mutiny.Session session, UUID shedId, UUID sessionId)
    {
        return getPackingShedSessionMetaData(session, shedId)
                .chain(list -> {
                    // The list is a copy, so removal affects the cache only through the persist
                    // that follows. An unknown session id still triggers a write of the unchanged
                    // list.
                    list.removeIf(md -> Objects.equals(md.getPackingSessionId(), sessionId));
                    return persist(session, shedId, list).replaceWith(list);
                });
    }
}
