/*
 * Rebuilds a packing session's in-memory measurement totals by re-reading persisted events whose
 * classification values carry measurement fields (PMUs), and turning them back into session
 * actions. Each regenerate method resolves a time window from the given bounds or the session's
 * own dates, resets the matching aggregates on the session, its lines and its stations, refreshes
 * the session cache and runs PMU_SQL. It then filters the rows by their barcode flag, builds one
 * action per row through RegenerationActionService and sends all actions as one batch. The scale
 * and summary paths first create any lines and stations the rows refer to. Each regenerate method
 * finishes with triggerPostReplayUpdates.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.utils.PackInstructionResolver;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISeasonDataService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Responsible for persisted PMU replay and summary regeneration.
 */
@Singleton
@Log4j2
public class RegenerationReplayService {

    /**
     * Key put back into every waste results map right after it is cleared, so a reset waste map
     * that is not null always holds one entry under this key before replay adds to it.
     */
    private static final UUID WASTE_DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Ensure waste results maps contain the default waste UUID entry with a new WasteTotalsType.
     */
    private static void seedDefaultWasteEntry(Map<UUID, WasteTotalsType> wasteMap) {
        // Null maps are skipped and an existing entry is left in place, so repeated calls add
        // nothing and never replace totals already stored under this key.
        if (wasteMap != null && !wasteMap.containsKey(WASTE_DEFAULT_UUID)) {
            wasteMap.put(WASTE_DEFAULT_UUID, new WasteTotalsType());
        }
    }

    // ---- Replay query primitives ----
    public static final String PMU_SQL = """
            WITH
            uw AS (
              SELECT eventtypeid
              FROM event.eventtype
              WHERE eventtypedesc = 'UnitWeighed'
            ),
            mu AS (
              SELECT
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitIsWaste'))[1]              AS id_is_waste,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitIsBarcode'))[1]            AS id_is_barcode,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitKgs'))[1]                 AS id_kgs,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitCount'))[1]               AS id_count,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitPackInstructionId'))[1]   AS id_pack_instruction,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitStationId'))[1]           AS id_station,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitSessionId'))[1]           AS id_session,
                (ARRAY_AGG(classificationid) FILTER (WHERE classificationdesc = 'MeasurementUnitGeneratedByString'))[1]   AS id_generated_by
              FROM classification.classification
              WHERE classificationdesc IN (
                'MeasurementUnitIsWaste',
                'MeasurementUnitIsBarcode',
                'MeasurementUnitKgs',
                'MeasurementUnitCount',
                'MeasurementUnitPackInstructionId',
                'MeasurementUnitStationId',
                'MeasurementUnitSessionId',
                'MeasurementUnitGeneratedByString'
              )
            )
            SELECT
              e.eventid,
              e.warehousecreatedtimestamp AS eventTimestamp,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_is_waste)        AS isWaste,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_is_barcode)      AS isBarcode,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_kgs)             AS kgs,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_count)           AS count,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_pack_instruction) AS piFileNumber,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_station)         AS stationNumber,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_session)         AS sessionId,
              MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_generated_by)    AS generatedBy
                FROM event.event e
                CROSS JOIN mu
                JOIN event.eventxeventtype exet on e.eventid = exet.eventid
                left JOIN uw ON exet.eventtypeid = uw.eventtypeid
                JOIN event.eventxclassification xc ON e.eventid = xc.eventid
            WHERE e.warehousecreatedtimestamp >= :fromDate
              AND e.warehousecreatedtimestamp <  :toDate
            GROUP BY e.eventid, e.warehousecreatedtimestamp
            HAVING MAX(xc.value) FILTER (WHERE xc.classificationid = mu.id_session) = :sessionId
            ORDER BY e.warehousecreatedtimestamp
            """;
    /**
     * PMU_SQL turns each event's classification rows into one row: the mu CTE picks one
     * classification id per measurement-unit description, and each MAX(value) FILTER takes the
     * value stored under that id. Rows are limited to the half-open window fromDate inclusive to
     * toDate exclusive and to events whose session value equals the sessionId text, ordered by
     * timestamp. These indexes follow the select list: event id 0, timestamp 1, then isWaste to
     * generatedBy at 2 to 9. Reordering the SELECT without changing them misreads every row.
     */
    public static final int COL_EVENT_ID = 0;
    public static final int COL_TIMESTAMP = 1;
    public static final int COL_IS_WASTE = 2;
    public static final int COL_IS_BARCODE = 3;
    public static final int COL_KGS = 4;
    public static final int COL_COUNT = 5;
    public static final int COL_PACK_INSTRUCTION_ID = 6;
    public static final int COL_STATION_ID = 7;
    public static final int COL_SESSION_ID = 8;
    public static final int COL_GENERATED_BY_STRING = 9;
    /**
     * Builds the barcode, scale and summary actions, runs the per-row callbacks over the row list
     * through collectRowsSequentially, and sends the finished action lists.
     */
    @Inject
    private RegenerationActionService actionService;
    /**
     * updateCache is called after each aggregate reset and after station arrangement, so the
     * cached session matches the cleared or extended in-memory model before actions are applied.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;
    @Inject
    private IStationService<?> stationService;
    @Inject
    private SessionLineService sessionLineService;
    @Inject
    private ISeasonDataService seasonDataService;
    /**
     * Named binding for the metadata refresh message; triggerPostReplayUpdates checks it for null
     * before sending.
     */
    @Named("RefreshSessionMetaData")
    @Inject
    private VertxEventPublisher<UWEServerMessage> refreshSessionMetaDataPublisher;
    /**
     * Owns the timesheet side of each reset and the recreation of missing timesheets in the
     * summary path.
     */
    @Inject
    private RegenerationTimesheetService timesheetService;

    /**
     * Barcode-only replay: clears barcode timesheets and barcode aggregates, refreshes the cache,
     * then replays only rows whose isBarcode value parses true. It does not call
     * ensureLineAndStationArrangements, and it carries on when no rows match, so the post-replay
     * updates still run.
     */
    public Uni<Void> regenerateBarcodesForSession(Mutiny.Session session,
                                                   Farm<?> farm,
                                                   PackingShed<?> shed,
                                                   PackingSession<?> packing,
                                                   OffsetDateTime windowStart,
                                                   OffsetDateTime windowEnd,
                                                   ISystems<?, ?> system,
                                                   UUID... token) {
        // Without a windowStart the start falls back to the planning date and then the start date;
        // the end falls back to the end date and then the current time. If no start can be found
        // the method returns before any reset, leaving the aggregates untouched.
        OffsetDateTime effectiveFrom = resolveReplayStart(packing, windowStart);
        OffsetDateTime effectiveTo = resolveReplayEnd(packing, windowEnd, effectiveFrom);
        if (effectiveFrom == null || effectiveTo == null) return Uni.createFrom().voidItem();
        log.info("🔁 Barcode-only replay — session={} ({} -> {})", packing.getId(), effectiveFrom, effectiveTo);
        // The reset runs before the query and replay, so the replayed actions add onto empty
        // barcode totals rather than onto the totals already held, which would count each barcode
        // twice.
        return resetBarcodeAggregates(session, packing.getId(), packing)
                .chain(() -> packingSessionService.updateCache(session, packing.getId(), packing, system, token))
                .chain(() -> session.createNativeQuery(PMU_SQL)
                        .setParameter("fromDate", effectiveFrom)
                        .setParameter("toDate", effectiveTo)
                        .setParameter("sessionId", packing.getId().toString())
                        .getResultList()
                        .onItem().ifNull().continueWith(List::of)
                        // Only keep barcode PMUs for this session
                        .map(rows -> {
                            // Only Object[] rows are kept; any other row shape is dropped silently
                            // rather than failing the replay.
                            List<Object> barcodeRows = new ArrayList<>();
                            for (Object r : rows) {
                                if (r instanceof Object[] arr) {
                                    if (RegenerationUtils.parseBoolean(arr[COL_IS_BARCODE])) barcodeRows.add(r);
                                }
                            }
                            return barcodeRows;
                        })
                        .chain(rows -> replayBarcodeEvents(session, farm, shed, packing, effectiveFrom, rows, system, token))
                        .chain(() -> triggerPostReplayUpdates(session, shed, packing)));
    }

    /**
     * Scale-only replay: clears scale and waste timesheets and aggregates but keeps barcode
     * totals, then replays rows whose isBarcode value does not parse true. Waste rows count as
     * scale rows here because only the barcode flag is tested.
     */
    public Uni<Void> regenerateScalesForSession(Mutiny.Session session,
                                                 Farm<?> farm,
                                                 PackingShed<?> shed,
                                                 PackingSession<?> packing,
                                                 OffsetDateTime windowStart,
                                                 OffsetDateTime windowEnd,
                                                 ISystems<?, ?> system,
                                                 UUID... token) {
        OffsetDateTime effectiveFrom = resolveReplayStart(packing, windowStart);
        OffsetDateTime effectiveTo = resolveReplayEnd(packing, windowEnd, effectiveFrom);
        if (effectiveFrom == null || effectiveTo == null) return Uni.createFrom().voidItem();
        log.info("🔁 Scale-only replay — session={} ({} -> {})", packing.getId(), effectiveFrom, effectiveTo);
        // Reset scale and waste aggregates before replaying the scale PMUs.
        return resetScaleAndWasteAggregates(session, packing.getId(), packing)
                .chain(() -> packingSessionService.updateCache(session, packing.getId(), packing, system, token))
                .chain(() -> session.createNativeQuery(PMU_SQL)
                        .setParameter("fromDate", effectiveFrom)
                        .setParameter("toDate", effectiveTo)
                        .setParameter("sessionId", packing.getId().toString())
                        .getResultList()
                        .onItem().ifNull().continueWith(List::of)
                        // Only keep scale PMUs for this session
                        .map(rows -> {
                            List<Object> scaleRows = new ArrayList<>();
                            for (Object r : rows) {
                                if (r instanceof Object[] arr) {
                                    // A row with a missing or unparseable barcode flag lands here
                                    // as a scale row, provided parseBoolean yields false for it.
                                    if (!RegenerationUtils.parseBoolean(arr[COL_IS_BARCODE])) scaleRows.add(r);
                                }
                            }
                            return scaleRows;
                        })
                        .chain(rows -> {
                            // With no scale rows, station arrangement and replay are skipped, but
                            // the outer chain still runs triggerPostReplayUpdates.
                            if (rows.isEmpty()) return Uni.createFrom().voidItem();
                            // Stations must exist first because replayScaleRow looks each one up
                            // with packing.getStation and turns rows for unknown stations into
                            // null actions.
                            return ensureLineAndStationArrangements(session, farm, shed, packing, rows, system, token)
                                    .chain(() -> replayScaleEvents(session, farm, shed, packing, effectiveFrom, rows, system, token));
                        })
                        .chain(() -> triggerPostReplayUpdates(session, shed, packing)));
    }

    /**
     * Summary regeneration:
     * 1. Recreate missing timesheets
     * 2. Reset all session-owned aggregates
     * 3. Compute summaries inline from the fetched PMU rows
     * 4. Rebuild & send only Measurement Summary actions
     */
    public Uni<Void> regenerateSummaryForSession(Mutiny.Session session,
                                                 Farm<?> farm,
                                                 PackingShed<?> shed,
                                                 PackingSession<?> packing,
                                                 OffsetDateTime windowStart,
                                                 OffsetDateTime windowEnd,
                                                 ISystems<?, ?> system,
                                                 UUID... token) {
        OffsetDateTime effectiveFrom = resolveReplayStart(packing, windowStart);
        OffsetDateTime effectiveTo = resolveReplayEnd(packing, windowEnd, effectiveFrom);
        if (effectiveFrom == null || effectiveTo == null) return Uni.createFrom().voidItem();
        log.info("🔁 Summary replay — session={} ({} -> {})", packing.getId(), effectiveFrom, effectiveTo);
        // The query runs before any reset; when it returns no rows the method skips timesheets,
        // reset and summary building, so existing aggregates are kept, and only the post-replay
        // updates run.
        return session.createNativeQuery(PMU_SQL)
                .setParameter("fromDate", effectiveFrom)
                .setParameter("toDate", effectiveTo)
                .setParameter("sessionId", packing.getId().toString())
                .getResultList()
                .onItem().ifNull().continueWith(List::of)
                .chain(allRows -> {
                    if (allRows.isEmpty()) return Uni.createFrom().voidItem();
                    // Order matters: stations exist before timesheets are recreated, timesheets
                    // exist before the reset zeroes the staff rows, and the cache is refreshed
                    // after the in-memory clear and before the summary actions are built.
                    return ensureLineAndStationArrangements(session, farm, shed, packing, allRows, system, token)
                            // Step 1: Recreate missing timesheets
                            .chain(() -> timesheetService.recreateMissingTimesheets(session, farm, shed, packing, system, token))
                            // Step 1b: Ensure Unallocated timesheets exist for this session
                            .chain(() -> timesheetService.ensureUnallocatedTimesheets(session, farm, shed, packing, system, token))
                            // Step 1c: Create any staff timesheets that are still missing
                            .chain(() -> timesheetService.ensureMissingStaffTimesheets(session, farm, shed, packing, system, token))
                            // Step 2: Reset session aggregates
                            .chain(() -> resetAggregates(session, packing.getId(), packing, system, token))
                            .chain(() -> packingSessionService.updateCache(session, packing.getId(), packing, system, token))
                            // Step 3: Compute summaries inline from fetched PMU rows
                            .chain(() -> {
                                // Track first scale PMU per station to detect pre-scale physical weight entries.
                                Map<String, SummaryBucket> buckets = new LinkedHashMap<>();
                                // Set.add returns true only the first time a
                                // station:packInstruction:isWaste key is seen, which marks the
                                // earliest scale row for that key because the query orders rows by
                                // timestamp.
                                Set<String> firstMeasurementKeys = new HashSet<>();

                                for (Object rowObj : allRows) {
                                    Object[] row = (Object[]) rowObj;
                                    boolean isBarcode = RegenerationUtils.parseBoolean(row[COL_IS_BARCODE]);
                                    Integer stationNumber = RegenerationUtils.parseInteger(row[COL_STATION_ID]);
                                    Integer piFileNumber = RegenerationUtils.parseInteger(row[COL_PACK_INSTRUCTION_ID]);
                                    Double kgs = RegenerationUtils.parseDouble(row[COL_KGS]);
                                    Integer count = RegenerationUtils.parseInteger(row[COL_COUNT]);
                                    boolean isWaste = RegenerationUtils.parseBoolean(row[COL_IS_WASTE]);

                                    // Skip only the first scale measurement per key if it is out of its limit band.
                                if (!isBarcode) {
                                    // A null station or pack instruction number becomes the text
                                    // "null" in the key, so all such rows share one key per waste
                                    // flag; for example station 12, file 305, not waste gives
                                    // "12:305:false".
                                    String key = stationNumber + ":" + piFileNumber + ":" + isWaste;
                                    // Only the first row per key is tested, and the key stays
                                    // consumed even when that row is dropped. With limits 5 to 15,
                                    // a first reading of 18 is skipped but a later 18 on the same
                                    // key is counted. Separately, 95 kg gives 95 / 4.5 ≈ 21.1,
                                    // which is over 20, so it is dropped even when no limits are
                                    // known.
                                    if (firstMeasurementKeys.add(key)) {
                                        LimitRange lr = resolveLimitRange(farm, piFileNumber);
                                        if ((lr != null && lr.hasLimits() && kgs != null && (kgs < lr.lowLimit || kgs > lr.highLimit)) ||
                                                // Also flag non-fruit data
                                                (kgs != null && kgs / 4.5 > 20.0)) {
                                            // Do NOT consume the invalid first measurement — drop it
                                            continue;
                                        }
                                    }
                                }

                                    // isBarcode is part of the key, so barcode and scale totals
                                    // for the same station and pack instruction stay in separate
                                    // buckets; the LinkedHashMap keeps buckets in the order their
                                    // first row appeared.
                                    String bucketKey = stationNumber + ":" + piFileNumber + ":" + isWaste + ":" + isBarcode;
                                    SummaryBucket bucket = buckets.computeIfAbsent(bucketKey, k -> new SummaryBucket(stationNumber, piFileNumber, isWaste, isBarcode));
                                    // A missing weight adds 0.0. A missing count adds 1 for a
                                    // barcode row and 0 for a scale row, so three barcode rows
                                    // with no count give a bucket count of 3.
                                    bucket.add(kgs != null ? kgs : 0.0, count != null ? count : (isBarcode ? 1 : 0));
                                }

                                List<PackingSessionIdentifiableAction<?>> summaryActions = new ArrayList<>();
                                for (SummaryBucket bucket : buckets.values()) {
                                    // One summary action per bucket; a null result from
                                    // buildSummaryActionFromBucket leaves that bucket out of the
                                    // batch.
                                    PackingSessionIdentifiableAction<?> action = actionService.buildSummaryActionFromBucket(farm, shed, packing, bucket, system, token);
                                    if (action != null) summaryActions.add(action);
                                }

                                // Step 4: Send all summary actions at once
                                return actionService.sendSessionActions(summaryActions, "summary replay");
                            });
                })
                .chain(() -> triggerPostReplayUpdates(session, shed, packing));
    }

// ---- Replay primitives ----
    public Uni<Void> triggerPostReplayUpdates(Mutiny.Session session, PackingShed<?> shed, PackingSession<?> packing) {
        // With any argument null, neither the metadata message nor the season refresh is issued.
        if (session == null || shed == null || packing == null) return Uni.createFrom().voidItem();
        UUID shedId = shed.getId();
        UUID sid = packing.getId();
        // Fire vert.x event bus message to refresh session metadata
        try {
            // The message carries only the shed and session ids; a failure while building or
            // sending it is logged and swallowed so the season refresh below still runs.
            UWEServerMessage msg = new UWEServerMessage()
                    .setPackshedId(shedId)
                    .setPackingSessionId(sid);
            if (refreshSessionMetaDataPublisher != null) {
                refreshSessionMetaDataPublisher.send(msg);
            }
        } catch (Throwable t) {
            log.warn("⚠️ Failed to publish RefreshSessionMetaData: {}", t.toString());
        }
        // Refresh season data for the shed, ignoring failures
        return seasonDataService.refreshSeasonData(session, shed)
                .onFailure().recoverWithNull()
                .replaceWithVoid();
    }

    /**
     * Resets staff timesheet rows for the session first, then clears every in-memory aggregate
     * kind on the session, its lines and its stations; the system and token arguments are not used
     * here.
     */
    public Uni<Void> resetAggregates(Mutiny.Session session, UUID sid, PackingSession<?> packing, ISystems<?, ?> system, UUID... token) {
        // 1) Reset staff timesheet rows for this session
        return timesheetService.resetStaffTimesheets(session, sid)
                // 2) Clear in-memory session aggregates
                .chain(() -> safeClearSessionAggregates(packing));
    }

    /**
     * Reset scale and waste aggregates only. Barcode aggregates are left untouched.
     */
    public Uni<Void> resetScaleAndWasteAggregates(Mutiny.Session session, UUID sid, PackingSession<?> packing) {
        // Mirrors resetAggregates for scale and waste only, so a scale replay leaves barcode
        // totals and barcode timesheet values as they were.
        return timesheetService.resetScaleAndWasteTimesheets(session, sid)
                .chain(() -> safeClearScaleAndWasteAggregates(packing));
    }

    /**
     * Reset barcode aggregates only. Scale and waste aggregates are left untouched.
     */
    public Uni<Void> resetBarcodeAggregates(Mutiny.Session session, UUID sid, PackingSession<?> packing) {
        // Mirrors resetAggregates for barcodes only, leaving scale and waste timesheets and maps
        // as they were.
        return timesheetService.resetBarcodeTimesheets(session, sid)
                .chain(() -> safeClearBarcodeAggregates(packing));
    }

    /**
     * Clears scale, barcode, waste and both intake maps at session, line and station level,
     * checking each map for null. Per-line and per-station errors are caught on their own so one
     * bad entry does not stop the rest, and the outer catch covers the session level. The returned
     * Uni always completes with void, even when clearing failed part way.
     */
    private Uni<Void> safeClearSessionAggregates(PackingSession<?> packing) {
        if (packing == null) return Uni.createFrom().voidItem();
        try {
            // Clear global session-level aggregates (scale, barcode, waste)
            if (packing.getScaleResults() != null) packing.getScaleResults().clear();
            if (packing.getBarcodeResults() != null) packing.getBarcodeResults().clear();
            if (packing.getWasteResults() != null) packing.getWasteResults().clear();
            // Re-seeding right after the clear means every non-null waste map starts the replay
            // with exactly the default entry.
            seedDefaultWasteEntry(packing.getWasteResults());
            if (packing.getIntakeScaleResults() != null) packing.getIntakeScaleResults().clear();
            if (packing.getIntakeBarcodeResults() != null) packing.getIntakeBarcodeResults().clear();

            // Clear line and station aggregates to avoid double-counting.
            if (packing.getLineMap() != null) {
                for (SessionLine line : packing.getLineMap().values()) {
                    // Null lines are skipped; their stations are not reached because the station
                    // map is read from the line.
                    if (line == null) continue;
                    try {
                        if (line.getScaleResults() != null) line.getScaleResults().clear();
                        if (line.getBarcodeResults() != null) line.getBarcodeResults().clear();
                        if (line.getWasteResults() != null) line.getWasteResults().clear();
                        seedDefaultWasteEntry(line.getWasteResults());
                        if (line.getIntakeScaleResults() != null) line.getIntakeScaleResults().clear();
                        if (line.getIntakeBarcodeResults() != null) line.getIntakeBarcodeResults().clear();
                    } catch (Throwable ignored) {
                    }

                    // Stations are cleared outside the line's try block, so a failure while
                    // clearing a line's own maps still lets that line's stations be cleared.
                    if (line.getStationsMap() != null) {
                        for (Station<?> station : line.getStationsMap().values()) {
                            if (station == null) continue;
                            try {
                                if (station.getScaleResults() != null) station.getScaleResults().clear();
                                if (station.getBarcodeResults() != null) station.getBarcodeResults().clear();
                                if (station.getWasteResults() != null) station.getWasteResults().clear();
                                seedDefaultWasteEntry(station.getWasteResults());
                                if (station.getIntakeScaleResults() != null) station.getIntakeScaleResults().clear();
                                if (station.getIntakeBarcodeResults() != null) station.getIntakeBarcodeResults().clear();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            log.info("🧹 Cleared all aggregates (session + {} line(s) + stations)", packing.getLineMap() != null ? packing.getLineMap().size() : 0);
        } catch (Throwable ignored) {
        }
        return Uni.createFrom().voidItem();
    }

    /**
     * Same walk as safeClearSessionAggregates limited to scale, waste and intake scale maps;
     * barcode and intake barcode maps keep their values, and each cleared waste map is re-seeded.
     */
    private Uni<Void> safeClearScaleAndWasteAggregates(PackingSession<?> packing) {
        if (packing == null) return Uni.createFrom().voidItem();
        try {
            // Clear scale and waste only — barcodes are preserved
            if (packing.getScaleResults() != null) packing.getScaleResults().clear();
            if (packing.getWasteResults() != null) packing.getWasteResults().clear();
            seedDefaultWasteEntry(packing.getWasteResults());
            if (packing.getIntakeScaleResults() != null) packing.getIntakeScaleResults().clear();
            // Do NOT clear barcode aggregates here.
            if (packing.getLineMap() != null) {
                for (SessionLine line : packing.getLineMap().values()) {
                    if (line == null) continue;
                    try {
                        if (line.getScaleResults() != null) line.getScaleResults().clear();
                        if (line.getWasteResults() != null) line.getWasteResults().clear();
                        seedDefaultWasteEntry(line.getWasteResults());
                        if (line.getIntakeScaleResults() != null) line.getIntakeScaleResults().clear();
                    } catch (Throwable ignored) {
                    }
                    if (line.getStationsMap() != null) {
                        for (Station<?> station : line.getStationsMap().values()) {
                            if (station == null) continue;
                            try {
                                if (station.getScaleResults() != null) station.getScaleResults().clear();
                                if (station.getWasteResults() != null) station.getWasteResults().clear();
                                seedDefaultWasteEntry(station.getWasteResults());
                                if (station.getIntakeScaleResults() != null) station.getIntakeScaleResults().clear();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            log.info("🧹 Cleared scale + waste aggregates (session + {} line(s) + stations)", packing.getLineMap() != null ? packing.getLineMap().size() : 0);
        } catch (Throwable ignored) {
        }
        return Uni.createFrom().voidItem();
    }

    /**
     * Same walk limited to barcode and intake barcode maps; waste maps are not touched, so no
     * re-seeding is needed.
     */
    private Uni<Void> safeClearBarcodeAggregates(PackingSession<?> packing) {
        if (packing == null) return Uni.createFrom().voidItem();
        try {
            // Clear barcode only — scale and waste are preserved
            if (packing.getBarcodeResults() != null) packing.getBarcodeResults().clear();
            if (packing.getIntakeBarcodeResults() != null) packing.getIntakeBarcodeResults().clear();
            // Do NOT clear scale/waste aggregates here.
            if (packing.getLineMap() != null) {
                for (SessionLine line : packing.getLineMap().values()) {
                    if (line == null) continue;
                    try {
                        if (line.getBarcodeResults() != null) line.getBarcodeResults().clear();
                        if (line.getIntakeBarcodeResults() != null) line.getIntakeBarcodeResults().clear();
                    } catch (Throwable ignored) {
                    }
                    if (line.getStationsMap() != null) {
                        for (Station<?> station : line.getStationsMap().values()) {
                            if (station == null) continue;
                            try {
                                if (station.getBarcodeResults() != null) station.getBarcodeResults().clear();
                                if (station.getIntakeBarcodeResults() != null) station.getIntakeBarcodeResults().clear();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            log.info("🧹 Cleared barcode aggregates (session + {} line(s) + stations)", packing.getLineMap() != null ? packing.getLineMap().size() : 0);
        } catch (Throwable ignored) {
        }
        return Uni.createFrom().voidItem();
    }


    /**
     * Counts every event in the resolved window regardless of session and reports true when the
     * count is above zero; when no window start can be resolved it reports false without querying.
     */
    public Uni<Boolean> assertEventsExist(Mutiny.Session session, PackingSession<?> packing, OffsetDateTime windowStart, OffsetDateTime windowEnd, ISystems<?, ?> system, UUID... token) {
        OffsetDateTime effectiveFrom = resolveReplayStart(packing, windowStart);
        OffsetDateTime effectiveTo = resolveReplayEnd(packing, windowEnd, effectiveFrom);
        if (effectiveFrom == null || effectiveTo == null) return Uni.createFrom().item(false);
        // Check for any event in the window.
        String sql = "SELECT count(*) FROM event.event e " +
                "WHERE e.warehousecreatedtimestamp >= :from AND e.warehousecreatedtimestamp < :to";
        return session.createNativeQuery(sql)
                .setParameter("from", effectiveFrom)
                .setParameter("to", effectiveTo)
                .getSingleResult()
                .map(res -> ((Number) res).longValue() > 0);
    }


    /**
     * Replay all events in a single time window without deletion.
     * Barcode actions are built and sent first, then scale actions.
     */
    public Uni<Void> replayEventsInWindow(Mutiny.Session session,
                                           Farm<?> farm,
                                           PackingShed<?> shed,
                                           PackingSession<?> packing,
                                           OffsetDateTime from,
                                           OffsetDateTime to,
                                           ISystems<?, ?> system,
                                           UUID... token) {
        // Replays barcode rows and then scale rows over the window without resetting aggregates or
        // timesheets first, so the actions add to whatever totals the session already holds. It
        // does not run triggerPostReplayUpdates.
        OffsetDateTime effectiveFrom = resolveReplayStart(packing, from);
        OffsetDateTime effectiveTo = resolveReplayEnd(packing, to, effectiveFrom);
        if (effectiveFrom == null || effectiveTo == null) return Uni.createFrom().voidItem();
        log.info("🔁 Replaying events for session {} ({} -> {})", packing.getId(), effectiveFrom, effectiveTo);
        return session.createNativeQuery(PMU_SQL)
                .setParameter("fromDate", effectiveFrom)
                .setParameter("toDate", effectiveTo)
                .setParameter("sessionId", packing.getId().toString())
                .getResultList()
                .onItem().ifNull().continueWith(List::of)
                .chain(rows -> {
                    // With no rows, station arrangement and cache refresh are skipped as well.
                    if (rows.isEmpty()) return Uni.createFrom().voidItem();
                    // Ensure arrangements (lines/stations) then replay barcode and scale events
                    return ensureLineAndStationArrangements(session, farm, shed, packing, rows, system, token)
                            .chain(() -> replayBarcodeEvents(session, farm, shed, packing, effectiveFrom, rows, system, token))
                            .chain(() -> replayScaleEvents(session, farm, shed, packing, effectiveFrom, rows, system, token));
                });
    }

    /**
     * Replay barcode events only
     */
    public Uni<Void> replayBarcodeEvents(Mutiny.Session session,
                                          Farm<?> farm,
                                          PackingShed<?> shed,
                                          PackingSession<?> packing,
                                          OffsetDateTime fallbackTimestamp,
                                          List<?> rows,
                                          ISystems<?, ?> system,
                                          UUID... token) {
        // Shared by every row callback in this call, so a barcode string that appears on several
        // events yields a single action per replay.
        Set<String> processedBarcodes = new HashSet<>();

        // Each callback returns a Uni holding an action or null for a skipped row; the collected
        // list is sent as one batch labelled for the log.
        return actionService.collectRowsSequentially(rows, (s, row) ->
                replayBarcodeRow(s, farm, shed, packing, row, fallbackTimestamp, system, processedBarcodes, token)
        , session).chain(actions -> {
            return actionService.sendSessionActions(actions, "barcode replay");
        });
    }

    /**
     * Replay scale events only
     */
    public Uni<Void> replayScaleEvents(Mutiny.Session session,
                                        Farm<?> farm,
                                        PackingShed<?> shed,
                                        PackingSession<?> packing,
                                        OffsetDateTime fallbackTimestamp,
                                        List<?> rows,
                                        ISystems<?, ?> system,
                                        UUID... token) {
        // Runs before any row is replayed; it currently has no effect on the rows or the session.
        analyzeScaleRows(rows, packing);
        // Track first scale PMU per station:packInstruction:isWaste to detect pre-scale physical weight entries
        // that should not be replayed as regular measurements.
        Set<String> firstMeasurementKeys = new HashSet<>();

        // The key set lives for this call only, so the first-row limit check applies once per key
        // across the whole row list and starts fresh on the next replay.
        return actionService.collectRowsSequentially(rows, (s, row) ->
                replayScaleRow(s, farm, shed, packing, row, fallbackTimestamp, system, firstMeasurementKeys, token)
        , session).chain(actions -> {
            return actionService.sendSessionActions(actions, "scale replay");
        });
    }

    // ---- Row-to-action builders ----
    public Uni<PackingSessionIdentifiableAction<?>> replayBarcodeRow(Mutiny.Session session,
                                                                      Farm<?> farm,
                                                                      PackingShed<?> shed,
                                                                      PackingSession<?> packing,
                                                                      Object rowObj,
                                                                      OffsetDateTime fallbackTimestamp,
                                                                      ISystems<?, ?> system,
                                                                      Set<String> processedBarcodes,
                                                                      UUID... token) {
        // The cast assumes an Object[] row, as PMU_SQL returns; another row type throws a
        // ClassCastException out of this method.
        Object[] row = (Object[]) rowObj;
        // Scale rows yield a null item, which lets callers pass the full mixed row list.
        if (!RegenerationUtils.parseBoolean(row[COL_IS_BARCODE])) return Uni.createFrom().nullItem();

        String bcString = (String) row[COL_GENERATED_BY_STRING];
        // The string is marked as seen before it is parsed, so a string that fails to parse is
        // also marked seen and its later copies are skipped without another warning.
        if (bcString == null || !processedBarcodes.add(bcString)) return Uni.createFrom().nullItem();

        try {
            Barcode barcode = Barcode.fromString(bcString);
            // The window start passed in by the caller is handed on as the fallback for the event
            // timestamp column.
            OffsetDateTime createdAt = RegenerationUtils.coerceOffsetDateTime(row[COL_TIMESTAMP], fallbackTimestamp);
            return Uni.createFrom().item(actionService.buildBarcodeMeasurementAction(farm, shed, packing, barcode, createdAt, system, token));
        } catch (Exception e) {
            log.warn("⚠️ Failed to parse replayed barcode {}: {}", bcString, e.toString());
            return Uni.createFrom().nullItem();
        }
    }

    public Uni<PackingSessionIdentifiableAction<?>> replayScaleRow(Mutiny.Session session,
                                                                     Farm<?> farm,
                                                                     PackingShed<?> shed,
                                                                     PackingSession<?> packing,
                                                                     Object rowObj,
                                                                     OffsetDateTime fallbackTimestamp,
                                                                     ISystems<?, ?> system,
                                                                     Set<String> firstMeasurementKeys,
                                                                     UUID... token) {
        Object[] row = (Object[]) rowObj;
        // Barcode rows yield a null item so this builder can run over mixed rows.
        if (RegenerationUtils.parseBoolean(row[COL_IS_BARCODE])) return Uni.createFrom().nullItem();

        Integer stationNum = RegenerationUtils.parseInteger(row[COL_STATION_ID]);
        Integer piFileNum = RegenerationUtils.parseInteger(row[COL_PACK_INSTRUCTION_ID]);
        Double kgs = RegenerationUtils.parseDouble(row[COL_KGS]);
        Integer count = RegenerationUtils.parseInteger(row[COL_COUNT]);
        boolean isWaste = RegenerationUtils.parseBoolean(row[COL_IS_WASTE]);

        // The station lookup comes before the first-row check, so a row for an unknown station
        // returns null without consuming its key, and the next row for that key still counts as
        // the first.
        Station<?> station = packing.getStation(stationNum);
        if (station == null) return Uni.createFrom().nullItem();

        String key = stationNum + ":" + piFileNum + ":" + isWaste;
        // Same first-row rule as the summary path. With limits 5 to 15, a first reading of 3 is
        // skipped; with no limits, a first reading of 100 kg gives 100 / 4.5 ≈ 22.2, which is over
        // 20, and is skipped.
        if (firstMeasurementKeys.add(key)) {
            LimitRange lr = resolveLimitRange(farm, piFileNum);
            // If out of explicit limits, or the value is obviously non-fruit (kgs > 20 after conversion), skip it.
            if ((lr != null && lr.hasLimits() && kgs != null && (kgs < lr.lowLimit || kgs > lr.highLimit))
                    || (kgs != null && (kgs / 4.5) > 20.0)) {
                // When no limit range was found the bounds print as "?", which shows the row was
                // skipped by the weight test alone.
                log.info("⏭️ Skipping first scale PMU for key {} due to limits ({} not in [{}, {}])", key, kgs, lr != null ? lr.lowLimit : "?", lr != null ? lr.highLimit : "?");
                return Uni.createFrom().nullItem();
            }
        }
        // Waste rows carry no pack instruction; non-waste rows resolve one from the farm using the
        // file number and the weight, with 0.0 when the weight is missing.
        PackInstruction pi = null;
        if (!isWaste) {
            try {
                pi = PackInstructionResolver.resolve(farm, piFileNum, kgs != null ? kgs : 0.0);
            } catch (Exception e) {
                // A resolver failure drops the row without logging, after its first-row key may
                // already have been consumed.
                return Uni.createFrom().nullItem();
            }
        }
        OffsetDateTime createdAt = RegenerationUtils.coerceOffsetDateTime(row[COL_TIMESTAMP], fallbackTimestamp);
        return Uni.createFrom().item(actionService.buildScaleMeasurementAction(farm, shed, packing,
                station, pi, piFileNum, kgs, count, isWaste, createdAt, system, token));
    }

    /**
     * Hook for analysing raw scale rows before they are replayed; currently does nothing.
     */
    public void analyzeScaleRows(List<?> rows, PackingSession<?> packing) {
    }

    /**
     * Looks up limits in order: the farm's direct pack instruction lookup, then a scan of its pack
     * instructions by file number, then its blocks by file number. A pack instruction always wins
     * over a block with the same number; with a null farm, null file number or no match the result
     * is null and only the weight test applies.
     */
    public LimitRange resolveLimitRange(Farm<?> farm, Integer fileNumber) {
        if (fileNumber == null || farm == null) return null;
        PackInstruction pi = farm.getPackInstruction(fileNumber);
        if (pi == null && farm.getPackInstructions() != null) {
            for (PackInstruction p : farm.getPackInstructions()) {
                if (p != null && fileNumber.equals(p.getFileNumber())) {
                    pi = p;
                    break;
                }
            }
        }
        if (pi != null) return new LimitRange(pi.getLowLimit(), pi.getHighLimit());
        if (farm.getBlocks() != null) {
            for (Block b : farm.getBlocks()) {
                if (b != null && fileNumber.equals(b.getFileNumber())) {
                    return new LimitRange(b.getLowLimit(), b.getHighLimit());
                }
            }
        }
        return null;
    }

    // ========== Station arrangement ensure ==========

    public Uni<Void> ensureLineAndStationArrangements(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, List<?> allRows, ISystems<?, ?> system, UUID... token) {
        // Collects the distinct station numbers across all rows; rows with no parseable station
        // number need no arrangement.
        Set<Integer> stationsNeeded = new HashSet<>();
        for (Object rowObj : allRows) {
            Object[] row = (Object[]) rowObj;
            Integer sn = RegenerationUtils.parseInteger(row[COL_STATION_ID]);
            if (sn != null) stationsNeeded.add(sn);
        }

        Uni<Void> chain = Uni.createFrom().voidItem();

        for (Integer sn : stationsNeeded) {
            // Stations are arranged one after another so each step sees the lines created by
            // earlier steps; run together, two new stations on the same missing line would each
            // create their own copy of that line.
            chain = chain.chain(() -> ensureSingleStationArrangement(session, farm, shed, packing, sn, system, token));
        }

        // The cache is refreshed once after all stations are arranged, and also when no station
        // was needed.
        return chain.chain(() -> packingSessionService.updateCache(session, packing.getId(), packing, system, token))
                .replaceWithVoid();
    }

    public Uni<Void> ensureSingleStationArrangement(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, Integer stationNumber, ISystems<?, ?> system, UUID... token) {
        // A station already present in the session is left as is, so repeated replays do not
        // create duplicates.
        if (packing.getStation(stationNumber) != null) return Uni.createFrom().voidItem();

        // The grader number is the station number + 1; without a known server location the station goes on Line 1.
        int graderNumber = stationNumber + 1;
        // Grader numbering is offset by one from station numbering: station 12 looks up grader 13.
        // Without a grader the station is not created, and its rows are later dropped by
        // replayScaleRow.
        Grader grader = shed.getGrader(graderNumber);
        if (grader == null) {
            log.warn("⚠️ No grader found for station {} (grader #{}) on shed {} — skipping arrangement", stationNumber, graderNumber, shed.getName());
            return Uni.createFrom().voidItem();
        }

        Integer serverNumber = shed.getGradersServerLocation() != null
                ? shed.getGradersServerLocation().get(graderNumber) : null;
        String lineName = "Line " + (serverNumber != null ? serverNumber : 1);

        // Resolve the existing line or create a new one.
        SessionLine existingLine = packing.getLineMap() != null
                ? packing.getLineMap().values().stream()
                        .filter(l -> l != null && lineName.equals(l.getName()))
                        .findFirst().orElse(null)
                : null;

        // An existing line is matched by exact name and the first match is reused; otherwise a new
        // line with a random id is persisted through the line service.
        Uni<SessionLine> lineUni;
        if (existingLine != null) {
            lineUni = Uni.createFrom().item(existingLine);
        } else {
            SessionLine newLine = new SessionLine();
            newLine.setId(UUID.randomUUID());
            newLine.setName(lineName);
            lineUni = sessionLineService.createSessionLine(
                    farm.getName(), farm, shed.getName(), shed, lineName, packing, newLine, system, token)
                    .invoke(created -> {
                        // The created line goes into the session's line map only when that map
                        // exists, which is what lets a later station with the same line name reuse
                        // it.
                        if (created != null && packing.getLineMap() != null) {
                            packing.getLineMap().put(created.getId(), created);
                        }
                    });
        }

        return lineUni.chain(line -> {
            // A line that could not be created ends the step without a station, and the remaining
            // stations continue.
            if (line == null) return Uni.createFrom().voidItem();

            // Create station and link it to the line
            Station<?> newStation = new Station<>();
            newStation.setId(UUID.randomUUID());
            newStation.setStationNumber(stationNumber);
            // Apply the intake rule before persisting
            if (isAlwaysIntakeStation(farm, stationNumber)) {
                newStation.setIntake(true);
                log.info("📥 Station {} marked as intake (farm={})", stationNumber, farm.getName());
            }
            // Failures from createStation are turned into null, so one failed station does not
            // stop the chain for the stations after it; only non-null results are added to the
            // local line.
            return stationService.createStation(
                    farm.getName(), farm, shed.getName(), line, stationNumber, newStation, packing, system, token)
                    .invoke(created -> {
                        if (created != null) {
                            // Ensure the created station is in the local Line model
                            line.addStation(created, packing);
                        }
                    })
                    .onFailure().recoverWithNull()
                    .replaceWithVoid();
        });
    }

    /** Stations that are always treated as intake stations for specific farms. */
    private static final Set<Integer> UNIFRUITTI_INTAKE_STATIONS = Set.of(157, 158, 159);

    /**
     * Check if a station is always an intake station by farm name.
     */
    public static boolean isAlwaysIntakeStation(Farm<?> farm, int stationNumber) {
        // The farm name is compared with a fixed name ignoring case; only that farm has
        // always-intake stations, and every other farm, a null farm or a null name gives false.
        if (farm == null || farm.getName() == null) return false;
        if (farm.getName().equalsIgnoreCase("Unifruitti")) {
            return UNIFRUITTI_INTAKE_STATIONS.contains(stationNumber);
        }
        return false;
    }

    /**
     * Apply the intake station rule to a Station object if needed.
     * Call this before creating a new station or adding an existing one to a line.
     */
    public static void applyIntakeRuleIfNeeded(Farm<?> farm, Station<?> station) {
        // Only ever sets intake to true; a station already marked intake, or one outside the fixed
        // set, is left unchanged.
        if (station == null) return;
        if (!station.isIntake() && isAlwaysIntakeStation(farm, station.getStationNumber())) {
            station.setIntake(true);
        }
    }

    /**
     * Picks the given start, then the planning date, then the start date, in that order of
     * preference; when all three are null every caller stops before querying.
     */
    public OffsetDateTime resolveReplayStart(PackingSession<?> packing, OffsetDateTime from) {
        return RegenerationUtils.firstNonNull(from,
                RegenerationUtils.firstNonNull(packing.getPlanningDate(), packing.getStartDate()));
    }

    /**
     * Picks the given end, then the session end date, then the current time as the last fallback.
     */
    public OffsetDateTime resolveReplayEnd(PackingSession<?> packing, OffsetDateTime to, OffsetDateTime start) {
        OffsetDateTime end = RegenerationUtils.firstNonNull(to,
                RegenerationUtils.firstNonNull(packing.getEndDate(), OffsetDateTime.now()));
        // An end before the start is replaced by start plus 12 hours: a start of 06:00 with an end
        // date of 05:00 the same day gives an end of 18:00. An end equal to the start is kept,
        // which leaves an empty half-open window.
        if (start != null && end.isBefore(start)) {
            end = start.plusHours(12);
        }
        return end;
    }
}
