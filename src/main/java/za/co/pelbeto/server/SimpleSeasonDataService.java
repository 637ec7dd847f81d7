/*
 * Keeps one season report per packing shed, stored as a REST resource item under the
 * "GraderSystem" name and held in a static in-memory map keyed by shed id. getSeasonData answers
 * from the map first, then fetches the item named by the shed's seasonDataId, and otherwise
 * creates an empty report for the current season and stores it under a new id. Stored bytes pass
 * through a tolerant deserializer that skips session entries that fail to bind, writing each one
 * to a JSON file in the working directory. Session reports can also live in their own resource
 * items, with the season report holding a session-id to resource-item-id map; saving, removing and
 * migrating sessions each change that map and then rewrite the season item.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.ISeasonDataService;
import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;

/**
 * Simple implementation of ISeasonDataService using SeasonReportDTO.
 * Uses ResourceItem for persistence and an in-memory cache for fast access.
 */
@Log4j2
@Singleton
public class SimpleSeasonDataService implements ISeasonDataService, IUWESystem {

    /**
     * Every remote read, create and update in this class goes through this client, always with the
     * "GraderSystem" name.
     */
    @Inject
    private RestClients restClients;

    /**
     * Static, so every instance shares it; entries are the same report objects handed to callers,
     * so changes a caller makes to a returned report are seen by later cache hits without any REST
     * call.
     */
    private static final Map<UUID, SeasonReportDTO> cache = new ConcurrentHashMap<>();

    @Override
    public Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, PackingShed<?> shed) {
        // First check cache
        if (cache.containsKey(shed.getId())) {
            // A hit never touches REST, even if the stored item has changed since;
            // refreshSeasonData drops the entry to force a reload.
            return Uni.createFrom().item(cache.get(shed.getId()));
        }

        // If seasonDataId exists, fetch it via REST
        if (shed.getSeasonDataId() != null) {
            // The report is cached only once the fetch yields one; fetch failures are recovered
            // inside the UUID overload.
            return getSeasonData(session, shed.getSeasonDataId())
                    .invoke(dto -> cache.put(shed.getId(), dto));
        }

        // No seasonDataId exists - create a new empty SeasonReportDTO
        UUID newSeasonDataId = UUID.randomUUID();
        // The shed gets the new id before the create call, and persistViaRest uses this same id as
        // the create key, so later lookups by shed.getSeasonDataId() find the item.
        shed.setSeasonDataId(newSeasonDataId);

        SeasonReportDTO empty = new SeasonReportDTO();
        empty.setYear(getCurrentSeason());

        // Cached before the create call completes, so later calls for this shed return this report
        // even if the create fails.
        cache.put(shed.getId(), empty);

        // Persist the new ResourceItem via REST
        return persistViaRest(newSeasonDataId, empty, true)
                .replaceWith(empty);
    }

    /**
     * Reads the raw bytes; on any fetch failure it creates a fresh empty season item and reads
     * that item's bytes instead, falling back to zero bytes. Null or empty bytes become an empty
     * report for the current season; anything else goes to the tolerant deserializer, logged
     * against the requested id.
     */
    @Override
    public Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, UUID resourceItemId) {
        return restClients.getResourceItemData("GraderSystem", resourceItemId)
                .onFailure().recoverWithUni(err -> {
                    // Handle missing/corrupt resource item by creating an empty one
                    log.warn("⚠️ Failed to fetch SeasonData resource item {}; creating empty. Error: {}", resourceItemId, err.getMessage());
                    // The bytes recovered here come from the item just created, whose id is not
                    // passed back to the caller.
                    return createEmptySeasonDataViaRest()
                            .chain(createdRi -> restClients.getResourceItemData("GraderSystem", createdRi.getResourceItemId())
                                    .onFailure().recoverWithItem(new byte[0]));
                })
                .map(bytes -> {
                    if (bytes == null || bytes.length == 0) {
                        SeasonReportDTO dto = new SeasonReportDTO();
                        dto.setYear(getCurrentSeason());
                        return dto;
                    }
                    return safeDeserializeSeasonReportDTO(resourceItemId, bytes);
                });
    }

    /**
     * Safely deserialize SeasonReportDTO that might contain either an object or an array of sessions.
     * Session entries that fail to deserialize are written to a file for inspection and skipped.
     */
    private SeasonReportDTO safeDeserializeSeasonReportDTO(UUID resourceItemId, byte[] bytes) {
        // Looked up from the Guice context on every call rather than held in a field.
        ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
        try {
            // Fast-path: if it looks like an array, try partial mapping and compensate
            if (bytes.length > 0 && bytes[0] == 0x5B) { // starts with '['
                log.warn("Detected array JSON for SeasonReportDTO in resource item {}; attempting per-item mapping.", resourceItemId);
                // An array holds bare session entries with no year, so the current season is used.
                // Example: three entries where the second fails to bind give two session reports
                // and one error file tagged with index 1.
                JsonNode root = om.readTree(bytes);
                SeasonReportDTO dto = new SeasonReportDTO();
                dto.setYear(getCurrentSeason());
                if (root != null && root.isArray()) {
                    java.util.ArrayList<SessionReportDTO> ok = new java.util.ArrayList<>();
                    int idx = 0;
                    for (JsonNode node : root) {
                        try {
                            SessionReportDTO sr = om.treeToValue(node, SessionReportDTO.class);
                            ok.add(sr);
                        } catch (Exception ex) {
                            writeFailedSessionJson(resourceItemId, node, idx, ex);
                            log.warn("Skipping broken session entry at index {} for resource {} due to deserialization error: {}", idx, resourceItemId, ex.getMessage());
                        }
                        // The index counts failed entries too, so the number in the log and file
                        // name matches the entry's position in the stored array.
                        idx++;
                    }
                    dto.setSessionReports(ok);
                }
                return dto;
            }

            // Parse into tree first to safely pluck fields with defaults
            JsonNode root = om.readTree(bytes);
            // Bytes holding the JSON literal null parse to a null node and give an empty report
            // for the current season.
            if (root == null || root.isNull()) {
                SeasonReportDTO dto = new SeasonReportDTO();
                dto.setYear(getCurrentSeason());
                return dto;
            }

            SeasonReportDTO dto = new SeasonReportDTO();
            // year default
            try {
                if (root.hasNonNull("year")) {
                    // asInt falls back to the current season for text that is not a number, while
                    // a numeric string is parsed as a number.
                    dto.setYear(root.get("year").asInt(getCurrentSeason()));
                } else {
                    dto.setYear(getCurrentSeason());
                }
            } catch (Exception ex) {
                log.warn("Unable to read 'year' for resource {}. Using current season. {}", resourceItemId, ex.getMessage());
                dto.setYear(getCurrentSeason());
            }

            // migrated flag (only set when present)
            try {
                if (root.hasNonNull("migrated")) {
                    // Set only when present, so an absent flag leaves the report's own default.
                    dto.setMigrated(root.get("migrated").asBoolean(false));
                }
            } catch (Exception ex) {
                log.warn("Unable to read 'migrated' for resource {}. {}", resourceItemId, ex.getMessage());
            }

            // sessionReportResourceItems mapping (optional)
            try {
                if (root.has("sessionReportResourceItems") && root.get("sessionReportResourceItems").isObject()) {
                    java.util.LinkedHashMap<java.util.UUID, java.util.UUID> mapping = new java.util.LinkedHashMap<>();
                    // Fields are read in JSON order and the LinkedHashMap keeps it, so
                    // getAllSessionReports later loads sessions in the stored order.
                    java.util.Iterator<java.util.Map.Entry<String, JsonNode>> iter = root.get("sessionReportResourceItems").fields();
                    while (iter.hasNext()) {
                        var entry = iter.next();
                        // Each entry is parsed on its own; a key or value not in UUID form drops
                        // only that entry.
                        try {
                            java.util.UUID sessionId = java.util.UUID.fromString(entry.getKey());
                            java.util.UUID riId = java.util.UUID.fromString(entry.getValue().asText());
                            mapping.put(sessionId, riId);
                        } catch (Exception ignored) {
                            // skip malformed entries
                        }
                    }
                    // Set even when every entry was skipped, giving an empty map rather than
                    // leaving it unset.
                    dto.setSessionReportResourceItems(mapping);
                }
            } catch (Exception ex) {
                log.warn("Unable to read 'sessionReportResourceItems' for resource {}. {}", resourceItemId, ex.getMessage());
            }

            // sessionReports per-entry compensation (skip broken entries)
            if (root.has("sessionReports") && root.get("sessionReports").isArray()) {
                java.util.ArrayList<SessionReportDTO> ok = new java.util.ArrayList<>();
                int idx = 0;
                for (JsonNode node : root.get("sessionReports")) {
                    try {
                        SessionReportDTO sr = om.treeToValue(node, SessionReportDTO.class);
                        ok.add(sr);
                    } catch (Exception ex) {
                        writeFailedSessionJson(resourceItemId, node, idx, ex);
                        log.warn("Skipping broken session entry at index {} for resource {} due to deserialization error: {}", idx, resourceItemId, ex.getMessage());
                    }
                    idx++;
                }
                dto.setSessionReports(ok);
            } else {
                // Might be a fully-formed SeasonReportDTO with sessionReports properly mapped
                // Try the strict path but guard errors
                try {
                    // The strict bind replaces the whole report, discarding the year, flag and
                    // mapping read above and taking them from the DTO's own binding of the tree; a
                    // JSON object lacking sessionReports lands here.
                    dto = om.treeToValue(root, SeasonReportDTO.class);
                } catch (Exception ex) {
                    log.error("Failed to bind SeasonReportDTO for resource {}. Returning empty with current season. {}", resourceItemId, ex.getMessage());
                    dto = new SeasonReportDTO();
                    dto.setYear(getCurrentSeason());
                }
            }

            return dto;
        } catch (IOException e) {
            log.error("Failed to deserialize SeasonReportDTO for resource item {} — returning empty with current season", resourceItemId, e);
            SeasonReportDTO empty = new SeasonReportDTO();
            empty.setYear(getCurrentSeason());
            return empty;
        }
    }

    /**
     * Writes a problematic session JSON payload to a file for later inspection.
     */
    private void writeFailedSessionJson(UUID resourceItemId, JsonNode node, int index, Exception cause) {
        // File name is the resource id, then the entry's sessionId or, when that is missing or
        // blank, "idx" plus its position, then a timestamp. Example: an entry at index 2 without
        // sessionId gives "season-session-deser-error-<id>-idx2-<timestamp>.json".
        try {
            String sessionId = null;
            if (node.has("sessionId")) {
                sessionId = node.get("sessionId").asText();
            }
            // Millisecond resolution keeps names apart between calls; CREATE_NEW makes a repeated
            // name fail instead of overwriting, and that failure is only logged below.
            String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS"));
            String baseName = "season-session-deser-error-" + resourceItemId +
                    (sessionId != null && !sessionId.isBlank() ? ("-" + sessionId) : ("-idx" + index)) +
                    "-" + timestamp + ".json";
            // Resolved against the process working directory.
            Path out = Path.of(baseName).toAbsolutePath();
            // Add some metadata wrapper for context
            String payload = node.isContainerNode() ? node.toString() : String.valueOf(node);
            String withMeta = "{\n" +
                    "  \"error\": " + quoteJson(cause.getMessage()) + ",\n" +
                    "  \"resourceItemId\": " + quoteJson(String.valueOf(resourceItemId)) + ",\n" +
                    "  \"payload\": " + payload + "\n" +
                    "}";
            Files.writeString(out, withMeta, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            log.error("Wrote failed session JSON to {}", out);
        } catch (Exception ex) {
            // Any failure here is logged and swallowed so deserialization of the remaining entries
            // carries on.
            log.error("Unable to write failed session JSON for resource {} index {}: {}", resourceItemId, index, ex.getMessage());
        }
    }

    /**
     * Escapes backslashes and double quotes only; a null message becomes the JSON literal null.
     * Example: a"b\ becomes "a\"b\\".
     */
    private String quoteJson(String s) {
        if (s == null) {
            return "null";
        }
        String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Changes only the cache; no REST call is made, so clearCache or refreshSeasonData discards
     * this data unless updateSeasonData later stores it.
     */
    @Override
    public Uni<SeasonReportDTO> updateSeasonDataCache(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO data) {
        cache.put(shed.getId(), data);
        return Uni.createFrom().item(data);
    }

    /**
     * The cache is updated before the remote write, so readers see the new data even if persisting
     * fails.
     */
    @Override
    public Uni<SeasonReportDTO> updateSeasonData(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO data) {
        cache.put(shed.getId(), data);
        if (shed.getSeasonDataId() == null) {
            // A shed given a new id here has no remote item yet, so the update below fails and its
            // fallback creates the item under this id.
            shed.setSeasonDataId(UUID.randomUUID());
        }
        return persistViaRest(shed.getSeasonDataId(), data, false)
                .replaceWith(data);
    }

    @Override
    public Uni<SeasonReportDTO> refreshSeasonData(Mutiny.Session session, PackingShed<?> shed) {
        // With the entry gone, getSeasonData goes to REST, or creates a new empty report if the
        // shed has no seasonDataId.
        clearCache(shed.getId());
        return getSeasonData(session, shed);
    }

    /**
     * Serializes once and reuses the bytes for the create fallback. forceCreate skips the update
     * attempt; otherwise any update failure, not only a missing item, leads to a create keyed by
     * the same id.
     */
    private Uni<Void> persistViaRest(UUID resourceItemId, SeasonReportDTO data, boolean forceCreate) {
        byte[] bytes = writeValueAsBytes(data);
        // A created item is keyed by the given id, the shed's seasonDataId, so later reads find it.
        if (forceCreate) {
            ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
            createDto.setKey(resourceItemId);
            createDto.setType("SeasonData");
            createDto.setDataValue("season-data");
            createDto.setData(bytes);
            return restClients.createResourceItem("GraderSystem", createDto)
                    .invoke(ri -> log.debug("✅ Created SeasonData resource item via REST: {}", ri.getResourceItemId()))
                    .replaceWithVoid();
        }
        ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
        updateDto.setResourceItemId(resourceItemId);
        updateDto.setData(bytes);
        return restClients.updateResourceItemData("GraderSystem", updateDto)
                .onFailure().recoverWithUni(err -> {
                    log.warn("⚠️ SeasonData resource item {} not found for update; creating new. Error: {}", resourceItemId, err.getMessage());
                    ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
                    createDto.setKey(resourceItemId);
                    createDto.setType("SeasonData");
                    createDto.setDataValue("season-data");
                    createDto.setData(bytes);
                    return restClients.createResourceItem("GraderSystem", createDto);
                })
                .replaceWithVoid();
    }

    /**
     * Sets no key, unlike persistViaRest, so the new item's id comes from the create call; used
     * only by the fetch-failure recovery.
     */
    private Uni<ResourceItemDTO> createEmptySeasonDataViaRest() {
        SeasonReportDTO empty = new SeasonReportDTO();
        empty.setYear(getCurrentSeason());
        ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
        createDto.setType("SeasonData");
        createDto.setDataValue("season-data");
        createDto.setData(writeValueAsBytes(empty));
        return restClients.createResourceItem("GraderSystem", createDto);
    }

    @Override
    public void clearCache() {
        log.info("Clearing all season data cache entries ({} sheds)", cache.size());
        cache.clear();
    }

    @Override
    public void clearCache(UUID packingShedId) {
        // A null id is ignored, and the log line appears only when an entry was actually removed.
        if (packingShedId != null && cache.remove(packingShedId) != null) {
            log.info("Cleared season data cache for shed {}", packingShedId);
        }
    }

    // ==================== Per-Session Report Methods ====================

    @Override
    public Uni<SessionReportDTO> getSessionReport(Mutiny.Session session, UUID resourceItemId) {
        // A null id gives a null item rather than a failure.
        if (resourceItemId == null) {
            return Uni.createFrom().nullItem();
        }

        // Fetch failures become empty bytes and then null, so a missing, cleared or unreadable
        // item all look like no report.
        return restClients.getResourceItemData("GraderSystem", resourceItemId)
                .onFailure().recoverWithItem(new byte[0])
                .map(bytes -> {
                    if (bytes == null || bytes.length == 0) {
                        return null;
                    }
                    ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                    try {
                        return om.readValue(bytes, SessionReportDTO.class);
                    } catch (Exception ex) {
                        log.error("Failed to deserialize SessionReportDTO from resource item {}: {}", resourceItemId, ex.getMessage());
                        return null;
                    }
                });
    }

    @Override
    public Uni<List<SessionReportDTO>> getSessionReports(Mutiny.Session session, List<UUID> resourceItemIds) {
        if (resourceItemIds == null || resourceItemIds.isEmpty()) {
            return Uni.createFrom().item(new ArrayList<>());
        }

        // Load the reports one after another
        Uni<List<SessionReportDTO>> chain = Uni.createFrom().item(new ArrayList<>());
        for (UUID riId : resourceItemIds) {
            chain = chain.chain(list -> getSessionReport(session, riId).map(sr -> {
                if (sr != null) {
                    list.add(sr);
                }
                return list;
            }));
        }
        return chain;
    }

    @Override
    public Uni<UUID> saveSessionReport(Mutiny.Session session, PackingShed<?> shed,
                                       SeasonReportDTO seasonReport, SessionReportDTO sessionReport) {
        // The session id is the mapping key; without it nothing can be stored and null is
        // returned.
        if (sessionReport == null || sessionReport.getId() == null) {
            return Uni.createFrom().nullItem();
        }

        UUID sessionId = sessionReport.getId();
        // The mapping belongs to the caller's season report and is changed in place; that report
        // is then written to the shed's seasonDataId item.
        Map<UUID, UUID> mapping = seasonReport.getSessionReportResourceItems();
        if (mapping == null) {
            mapping = new java.util.LinkedHashMap<>();
            seasonReport.setSessionReportResourceItems(mapping);
        }

        UUID existingRiId = mapping.get(sessionId);
        byte[] data = writeValueAsBytes(sessionReport);

        if (existingRiId != null) {
            // Update existing resource item
            ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
            updateDto.setResourceItemId(existingRiId);
            updateDto.setData(data);

            // An effectively final copy so the lambda can record a replacement id if the update
            // fails.
            final Map<UUID, UUID> finalMapping = mapping;
            return restClients.updateResourceItemData("GraderSystem", updateDto)
                    .onFailure().recoverWithUni(err -> {
                        log.warn("⚠️ SessionReport resource item {} not found; creating new via REST", existingRiId);
                        return createSessionReportViaRest(sessionId, data)
                                .invoke(ri -> finalMapping.put(sessionId, ri.getResourceItemId()));
                    })
                    .replaceWith(existingRiId)
                    .chain(riId -> persistViaRest(shed.getSeasonDataId(), seasonReport, false)
                            .replaceWith(riId));
        } else {
            // Create new resource item
            final Map<UUID, UUID> finalMapping = mapping;
            // A session with no mapping entry gets a new item whose id is recorded before the
            // season report is persisted.
            return createSessionReportViaRest(sessionId, data)
                    .chain(createdRi -> {
                        UUID newRiId = createdRi.getResourceItemId();
                        finalMapping.put(sessionId, newRiId);
                        return persistViaRest(shed.getSeasonDataId(), seasonReport, false)
                                .replaceWith(newRiId);
                    });
        }
    }

    @Override
    public Uni<Void> removeSessionReport(Mutiny.Session session, PackingShed<?> shed,
                                         SeasonReportDTO seasonReport, UUID sessionId) {
        // Nothing to remove, so it completes without any REST call.
        if (sessionId == null) {
            return Uni.createFrom().voidItem();
        }

        Map<UUID, UUID> mapping = seasonReport.getSessionReportResourceItems();
        if (mapping == null || !mapping.containsKey(sessionId)) {
            return Uni.createFrom().voidItem();
        }

        // Removed from the in-memory mapping first, so the season report is stored without this
        // session.
        UUID riId = mapping.remove(sessionId);

        // The season item is written first; if that fails the failure propagates and the session
        // item is left as is.
        return persistViaRest(shed.getSeasonDataId(), seasonReport, false)
                .chain(() -> {
                    // riId is null only when the mapping held this key with a null value.
                    if (riId != null) {
                        // Best effort - update with empty data (soft delete)
                        ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
                        updateDto.setResourceItemId(riId);
                        updateDto.setData(new byte[0]);
                        // Empty data makes getSessionReport return null for this item; a failure
                        // of this clear is recovered and the Uni still completes.
                        return restClients.updateResourceItemData("GraderSystem", updateDto)
                                .replaceWithVoid()
                                .onFailure().recoverWithItem((Void) null);
                    }
                    return Uni.createFrom().voidItem();
                });
    }

    @Override
    public Uni<SeasonReportDTO> migrateToResourceItems(Mutiny.Session session, PackingShed<?> shed,
                                                        SeasonReportDTO seasonReport) {
        // Already migrated?
        if (seasonReport.isMigratedToResourceItems()) {
            log.debug("SeasonReportDTO for shed {} already migrated; skipping.", shed.getName());
            return Uni.createFrom().item(seasonReport);
        }

        List<SessionReportDTO> inlineReports = seasonReport.getSessionReports();
        // With no inline sessions it is marked migrated with an empty mapping, cached and
        // persisted without creating any session items.
        if (inlineReports == null || inlineReports.isEmpty()) {
            log.info("No inline session reports to migrate for shed {}; marking as migrated.", shed.getName());
            seasonReport.setMigrated(true);
            seasonReport.setSessionReportResourceItems(new java.util.LinkedHashMap<>());
            cache.put(shed.getId(), seasonReport);
            return persistViaRest(shed.getSeasonDataId(), seasonReport, false)
                    .replaceWith(seasonReport);
        }

        log.info("🔄 Migrating {} inline session reports to individual resource items for shed {}",
                inlineReports.size(), shed.getName());

        // A fresh mapping replaces any the report already held once every create has succeeded.
        Map<UUID, UUID> mapping = new java.util.LinkedHashMap<>();

        // Sequential chain to create resource items for each session
        Uni<Void> chain = Uni.createFrom().voidItem();
        // Entries that are null or lack an id are skipped and left out of the mapping. Creates run
        // one at a time in list order; if one fails the chain fails, the report stays unmigrated,
        // and items created earlier remain.
        for (SessionReportDTO sr : inlineReports) {
            if (sr != null && sr.getId() != null) {
                final UUID sessionId = sr.getId();
                chain = chain.chain(() -> {
                    byte[] data = writeValueAsBytes(sr);
                    return createSessionReportViaRest(sessionId, data)
                            .invoke(ri -> {
                                mapping.put(sessionId, ri.getResourceItemId());
                                log.debug("  Migrated session {} -> resource item {}", sessionId, ri.getResourceItemId());
                            })
                            .replaceWithVoid();
                });
            }
        }

        // Runs only after every create succeeded. Example: five inline sessions with one lacking
        // an id give four items, a mapping of size four, and an empty inline list.
        return chain.chain(() -> {
            seasonReport.setSessionReportResourceItems(mapping);
            seasonReport.setMigrated(true);
            // Clear inline data
            seasonReport.setSessionReports(new ArrayList<>());
            cache.put(shed.getId(), seasonReport);

            log.info("✅ Migration complete for shed {}. {} session reports migrated.", shed.getName(), mapping.size());

            return persistViaRest(shed.getSeasonDataId(), seasonReport, false)
                    .replaceWith(seasonReport);
        });
    }

    @Override
    public Uni<List<SessionReportDTO>> getAllSessionReports(Mutiny.Session session, SeasonReportDTO seasonReport) {
        // A null report gives an empty list instead of a failure.
        if (seasonReport == null) {
            return Uni.createFrom().item(new ArrayList<>());
        }

        // If migrated, load from resource items
        if (seasonReport.isMigratedToResourceItems()) {
            Map<UUID, UUID> mapping = seasonReport.getSessionReportResourceItems();
            if (mapping == null || mapping.isEmpty()) {
                return Uni.createFrom().item(new ArrayList<>());
            }
            // Values are copied into a list in mapping order; items that are missing or cleared
            // are dropped by getSessionReports.
            return getSessionReports(session, new ArrayList<>(mapping.values()));
        }

        // Not migrated: return inline session reports
        List<SessionReportDTO> reports = seasonReport.getSessionReports();
        // Returns a copy, so a caller changing the list does not change the report's inline
        // sessions.
        return Uni.createFrom().item(reports != null ? new ArrayList<>(reports) : new ArrayList<>());
    }

    /**
     * Helper to create a SessionReportData resource item via REST.
     */
    private Uni<ResourceItemDTO> createSessionReportViaRest(UUID sessionId, byte[] data) {
        // Sets no key; the type marks it as a session item and the data value carries the session
        // id.
        ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
        createDto.setType("SessionReportData");
        createDto.setDataValue("session-report-" + sessionId);
        createDto.setData(data);
        return restClients.createResourceItem("GraderSystem", createDto)
                .invoke(ri -> log.trace("✅ Created SessionReportData resource item via REST: {} for session {}",
                        ri.getResourceItemId(), sessionId));
    }
}
