package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.utils.PackInstructionResolver;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Builds and sends session actions for the regeneration stages.
 * <p>
 * Builds {@link PackingSessionIdentifiableAction} instances from summary buckets,
 * scale measurements and barcodes, resolving pack instructions along the way, and
 * publishes them via the {@code @Named("SessionUpdate")} Vert.x event bus channel.
 * <ul>
 *   <li>{@link #buildSummaryActionFromBucket}</li>
 *   <li>{@link #buildScaleMeasurementAction(Farm, PackingShed, PackingSession, Station, PackInstruction, Integer, Double, Integer, boolean, OffsetDateTime, ISystems, UUID...)}</li>
 *   <li>{@link #buildBarcodeMeasurementAction(Farm, PackingShed, PackingSession, Barcode, OffsetDateTime, ISystems, UUID...)}</li>
 *   <li>{@link #collectRowsSequentially} and {@link #sendSessionActions}</li>
 * </ul>
 *
 * @see RegenerationReplayService
 */
@Log4j2
@Singleton
public class RegenerationActionService
{
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    // ═══════════════════════════════════════════════════════════════
    // ── Action builders ──
    // ═══════════════════════════════════════════════════════════════

    /**
     * Builds a {@link PackingSessionIdentifiableAction} from a {@link SummaryBucket}.
     * Logic branches on {@link SummaryBucket#isBarcode}:
     * <ul>
     *   <li><b>Barcode bucket:</b> creates a one-shot barcode measurement unit (no scale).</li>
     *   <li><b>Scale bucket:</b> creates a scale measurement with running state.</li>
     * </ul>
     * Returns {@code null} if the station is unknown or skip conditions are met
     * (non-waste with no pack instruction found).
     * Waste buckets (PI=0) are always accepted, even without a pack instruction to resolve.
     *
     * @param farm    the farm context
     * @param shed    the pack shed context
     * @param packing the regenerated packing session
     * @param bucket  the summary bucket to process
     * @param system  the system
     * @param token   optional identity tokens
     * @return the built action, or {@code null} if skipped
     */
    public PackingSessionIdentifiableAction<?> buildSummaryActionFromBucket(
            Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
            SummaryBucket bucket, ISystems<?, ?> system, UUID... token)
    {
        Station<?> station = packing.getStation(bucket.stationNumber);
        if (station == null)
        {
            log.warn("⚠️ Summary bucket refers to unknown station {}, skipping", bucket.stationNumber);
            return null;
        }

        // Apply intake rule BEFORE resolving pack instruction
        RegenerationReplayService.applyIntakeRuleIfNeeded(farm, station);

        // Waste buckets bypass pack instruction resolution
        PackInstruction packInstruction = null;
        // The bucket's own flag is copied because a file number of 0 can turn it on below. The
        // bucket itself is never modified.
        boolean effectiveWaste = bucket.isWaste;

        if (!effectiveWaste)
        {
            // Non-waste: resolve PI from totalKgs; skip if not found
            try
            {
                // A non-positive total is passed as 0 kg, so a bucket with -3.5 kg resolves the
                // same as one with no weight.
                packInstruction = PackInstructionResolver.resolve(
                        farm, bucket.packInstructionFileNumber,
                        bucket.totalKgs > 0 ? bucket.totalKgs : 0d);
            }
            catch (IllegalStateException ex)
            {
                // The resolver throws for a file number it cannot match. File number 0 marks
                // waste, so the bucket is kept as waste. Any other number, or null, means the
                // bucket is dropped and the method returns null.
                if (bucket.packInstructionFileNumber != null && bucket.packInstructionFileNumber == 0)
                {
                    // Waste detected via PI=0 — override flag for mutation building
                    effectiveWaste = true;
                }
                else
                {
                    log.warn("⚠️ Skipping summary bucket: {}", ex.getMessage());
                    return null;
                }
            }
        }

        // Barcode buckets take this branch whether or not they are waste.
        if (bucket.isBarcode)
        {
            // ── Barcode: one-shot measurement unit (no scale state) ──
            PackingMeasurementUnit pmu = new PackingMeasurementUnit();
            pmu.setId(UUID.randomUUID());
            // Summary-recovered barcode units are stamped with the current UTC time, not a time
            // taken from the bucket.
            pmu.setCreatedDate(OffsetDateTime.now(ZoneOffset.UTC));
            pmu.setStationNumber(station.getStationNumber());
            pmu.setPackInstructionFileNumber(bucket.packInstructionFileNumber);
            pmu.setBarcode(true);
            pmu.setWaste(effectiveWaste);
            // Use the pre-calculated totalKgs from the bucket
            double finalKgs = bucket.totalKgs;
            // If the bucket carried no weight, it is derived from the pack instruction. For
            // example, 4 rows × 2.5 kg unit weight × 6 units per box = 60 kg. An intake station
            // counts one unit per box, giving 4 × 2.5 × 1 = 10 kg. Waste without an instruction
            // keeps its non-positive weight.
            if (finalKgs <= 0 && packInstruction != null)
            {
                // Fallback: if totalKgs wasn't populated, calculate it
                final double unitsPerBox = station.isIntake() ? 1.0 : packInstruction.getUnitsPerBox();
                finalKgs = (bucket.rowCount > 0 ? bucket.rowCount : 1)
                        * packInstruction.getUnitWeight() * unitsPerBox;
            }
            pmu.setKgs(finalKgs);
            // The count is at least 1, so a bucket with a row count of 0 still records one unit.
            // This matches the multiplier used in the weight fallback above.
            pmu.setCount(bucket.rowCount > 0 ? bucket.rowCount : 1);
            // A one-shot unit's running totals are its own totals, so it never accumulates onto
            // earlier units.
            pmu.setRunningKgs(pmu.getKgs());
            pmu.setRunningCount(pmu.getCount());
            // This label, and the scale label below, mark which recovery path produced the unit.
            pmu.setGeneratedByString("Summary Log Recovery");

            UWEServerMessage sm = new UWEServerMessage();
            sm.setFarmId(farm.getId());
            sm.setPackshedId(shed.getId());
            sm.setPackingSessionId(packing.getId());
            sm.getData().put("stationId", station.getId());
            sm.getData().put("stationNumber", station.getStationNumber());
            sm.getData().put("graderNumber", station.getGraderNumber());
            sm.getData().put("packingMeasurementUnit", pmu);
            // Without a pack instruction (waste via file number 0), the message carries the nil
            // UUID instead of leaving the key absent.
            sm.getData().put("packInstructionId",
                    packInstruction != null ? packInstruction.getId()
                            : UUID.fromString("00000000-0000-0000-0000-000000000000"));
            // Barcode produces a one-shot PackingMeasurementUnit — do NOT set isReprocess

            PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(sm);
            // Unlike the barcode replay builder, this action's id is left unset.
            sia.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);
            return sia;
        }
        else
        {
            // ── Scale: measurement with running state ──
            PackingSessionIdentifiableAction<?> action = buildScaleMeasurementAction(
                    farm, shed, packing, station, packInstruction,
                    bucket.packInstructionFileNumber,
                    bucket.totalKgs,
                    bucket.totalCount > 0 ? bucket.totalCount : 1,
                    effectiveWaste,
                    OffsetDateTime.now(ZoneOffset.UTC),
                    system, token);
            // Set the running state from the unit's own totals
            if (action != null && action.getServerMessage() != null)
            {
                // The scale builder stores the unit under this key. Its running state is
                // overwritten here so that summary-recovered scale units, like barcode buckets,
                // carry their own totals. The null checks cover a skipped build.
                PackingMeasurementUnit pmu = (PackingMeasurementUnit) action.getServerMessage().getData().get("packingMeasurementUnit");
                if (pmu != null)
                {
                    pmu.setRunningKgs(pmu.getKgs());
                    pmu.setRunningCount(pmu.getCount());
                    pmu.setGeneratedByString("Summary Scale Recovery");
                }
            }
            return action;
        }
    }

    /**
     * Builds a {@link PackingSessionIdentifiableAction} for a scale measurement.
     *
     * @param farm    the farm context
     * @param shed    the pack shed context
     * @param packing the regenerated packing session
     * @param station the station
     * @param packInstruction the matched pack instruction (may be null for waste)
     * @param packInstructionFileNumber the pack instruction file number
     * @param kgs     the kilograms
     * @param count   the count
     * @param isWaste whether this is waste
     * @param createdAt the timestamp to assign to the measurement unit
     * @param system  the system
     * @param token   optional identity tokens
     * @return the built action, or {@code null} if skipped
     */
    public PackingSessionIdentifiableAction<?> buildScaleMeasurementAction(
            Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
            Station<?> station, PackInstruction packInstruction,
            Integer packInstructionFileNumber,
            Double kgs, Integer count, boolean isWaste, OffsetDateTime createdAt,
            ISystems<?, ?> system, UUID... token)
    {
        // Skip if no pack instruction resolved (except waste, which has PI=0)
        if (!isWaste && packInstruction == null)
        {
            // This is the same file-number-0 rule used by the summary builder. Only the local flag
            // changes, not the caller's value.
            if (packInstructionFileNumber != null && packInstructionFileNumber == 0)
            {
                // Waste detected via PI=0 — produce a waste measurement unit
                isWaste = true;
            }
            else
            {
                log.warn("⚠️ Skipping scale measurement unit: no pack instruction found for file number {}",
                        packInstructionFileNumber);
                return null;
            }
        }

        PackingMeasurementUnit pmu = new PackingMeasurementUnit();
        pmu.setId(UUID.randomUUID());
        pmu.setCreatedDate(createdAt);
        pmu.setStationNumber(station.getStationNumber());
        pmu.setPackInstructionFileNumber(packInstructionFileNumber);
        pmu.setBarcode(false);
        pmu.setWaste(isWaste);
        // Null weight or count becomes 0. The summary caller always passes a count of at least 1.
        pmu.setKgs(kgs != null ? kgs : 0d);
        pmu.setCount(count != null ? count : 0);

        UWEServerMessage sm = new UWEServerMessage();
        sm.setFarmId(farm.getId());
        sm.setPackshedId(shed.getId());
        sm.setPackingSessionId(packing.getId());
        sm.getData().put("stationId", station.getId());
        sm.getData().put("stationNumber", station.getStationNumber());
        sm.getData().put("graderNumber", station.getGraderNumber());
        sm.getData().put("packingMeasurementUnit", pmu);
        sm.getData().put("packInstructionId",
                packInstruction != null ? packInstruction.getId()
                        : UUID.fromString("00000000-0000-0000-0000-000000000000"));
        // Scale and barcode replays are marked as reprocessed. The summary barcode branch leaves
        // this key unset.
        sm.getData().put("isReprocess", true);

        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(sm);
        sia.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);
        return sia;
    }

    // ═══════════════════════════════════════════════════════════════
    // ── Barcode measurement ──
    // ═══════════════════════════════════════════════════════════════

    /**
     * Builds a {@link PackingSessionIdentifiableAction} from a processed {@link Barcode}.
     * This replays the barcode scan to create a {@code PackingMeasurementUnit}
     * for a single barcode.
     *
     * @param farm     the farm context
     * @param shed     the pack shed context
     * @param packing  the regenerated packing session
     * @param barcode  the processed barcode entity
     * @param createdAt the timestamp to assign
     * @param system   the system
     * @param token    optional identity tokens
     * @return the built action, or {@code null} if skipped
     */
    public PackingSessionIdentifiableAction<?> buildBarcodeMeasurementAction(
            Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
            Barcode barcode, OffsetDateTime createdAt,
            ISystems<?, ?> system, UUID... token)
    {
        // Resolve station
        Station<?> station = packing.getStation(barcode.getStationNumber());
        // An unknown station is skipped without a log entry, unlike the summary path.
        if (station == null)
            return null;

        // Apply intake rule before resolving pack instruction
        RegenerationReplayService.applyIntakeRuleIfNeeded(farm, station);

        // Resolve pack instruction
        Integer piFileNumber = barcode.getPackInstructionFileNumber();
        PackInstruction packInstruction = null;
        boolean isWaste = false;

        try
        {
            // A single barcode has no weight, so the instruction is resolved with 0 kg.
            packInstruction = PackInstructionResolver.resolve(farm, piFileNumber, 0d);
        }
        catch (IllegalStateException ex)
        {
            if (piFileNumber != null && piFileNumber == 0)
            {
                // Waste detected via PI=0
                isWaste = true;
            }
            else
            {
                log.warn("⚠️ Skipping barcode measurement unit: {}", ex.getMessage());
                return null;
            }
        }

        // Build PackingMeasurementUnit from barcode data
        PackingMeasurementUnit pmu = new PackingMeasurementUnit();
        pmu.setId(UUID.randomUUID());
        pmu.setCreatedDate(createdAt);
        pmu.setStationNumber(barcode.getStationNumber());
        pmu.setPackInstructionFileNumber(piFileNumber);
        // Calculate kgs:
        // - Normal station: kgs = PI.unit_weight * PI.units_per_box
        // - Intake station: kgs = PI.unit_weight
        double kgs = 0;
        if (packInstruction != null)
        {
            // The weight comes from one box. For example, 2.5 kg unit weight × 6 units per box =
            // 15 kg, while an intake station gives 2.5 kg. Waste with no instruction stays at 0
            // kg.
            final double unitsPerBox = station.isIntake() ? 1.0 : packInstruction.getUnitsPerBox();
            kgs = packInstruction.getUnitWeight() * unitsPerBox;
        }
        pmu.setKgs(kgs);
        // Each barcode scan is exactly one unit.
        pmu.setCount(1);
        pmu.setBarcode(true);
        pmu.setWaste(isWaste);
        // Replayed barcode units keep the barcode's own generated string rather than a recovery
        // label.
        pmu.setGeneratedByString(barcode.getGeneratedString());

        // Build the server message for adding the measurement unit to the session
        UWEServerMessage sm = new UWEServerMessage();
        sm.setFarmId(farm.getId());
        sm.setPackshedId(shed.getId());
        sm.setPackingSessionId(packing.getId());
        sm.getData().put("stationId", station.getId());
        sm.getData().put("stationNumber", station.getStationNumber());
        sm.getData().put("graderNumber", station.getGraderNumber());
        sm.getData().put("packingMeasurementUnit", pmu);
        sm.getData().put("packInstructionId",
                packInstruction != null ? packInstruction.getId()
                        : UUID.fromString("00000000-0000-0000-0000-000000000000"));
        sm.getData().put("isReprocess", true);

        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(sm);
        // Only this builder sets the action id, and it uses the packing session id.
        sia.setId(packing.getId());
        // Uses AddMeasurementUnitToSessionAction, not AddBarcodeToSessionAction
        sia.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);
        return sia;
    }

    // ═══════════════════════════════════════════════════════════════
    // ── Sequential collection + send helpers ──
    // ═══════════════════════════════════════════════════════════════

    /**
     * Collects session actions from rows using a chained Uni fold.
     * Guarantees sequential processing: each row's handler completes
     * before the next starts. Null results are dropped.
     *
     * @param rows    the rows (opaque objects)
     * @param handler the build function for each row
     * @param session the Mutiny session for DB access
     * @return collected session actions
     */
    public Uni<List<PackingSessionIdentifiableAction<?>>> collectRowsSequentially(
            List<?> rows,
            java.util.function.BiFunction<Mutiny.Session, Object, Uni<PackingSessionIdentifiableAction<?>>> handler,
            Mutiny.Session session)
    {
        // Null or empty input yields an empty list, and the handler is never called.
        if (rows == null || rows.isEmpty())
            return Uni.createFrom().item(Collections.emptyList());

        // This single list is filled in row order as each chained step completes. It is returned
        // only after the whole chain finishes.
        List<PackingSessionIdentifiableAction<?>> actions = new ArrayList<>();
        Uni<Void> chain = Uni.createFrom().voidItem();

        for (Object row : rows)
        {
            // The handler for a row is invoked only after the previous step has emitted. A null
            // result is not added to the list. A failing handler fails the whole chain, and later
            // rows are not processed.
            chain = chain.chain(() -> handler.apply(session, row)
                    .onItem().ifNotNull().invoke(actions::add)
                    .replaceWithVoid());
        }

        return chain.replaceWith(actions);
    }

    /**
     * Sends all actions one at a time, waiting for each reply before sending
     * the next.
     * <p>
     * Uses {@link VertxEventPublisher#request} (request/reply) so that session
     * actions are handled in the order emitted.
     *
     * @param actions the session actions to send sequentially
     * @param label   descriptive label for logging
     * @return a Uni that completes when all actions have been sent and replied
     */
    public Uni<Void> sendSessionActions(
            List<PackingSessionIdentifiableAction<?>> actions, String label)
    {
        // Null or empty input completes immediately and sends nothing.
        if (actions == null || actions.isEmpty())
            return Uni.createFrom().voidItem();

        log.info("🚀 Sending {} '{}' actions sequentially (request/reply)...", actions.size(), label);

        // Build a chained Uni that sends one action per iteration,
        // waiting for the Vert.x reply before proceeding to the next.
        Uni<Void> chain = Uni.createFrom().voidItem();

        for (int i = 0; i < actions.size(); i++)
        {
            final PackingSessionIdentifiableAction<?> action = actions.get(i);
            final int index = i;

            // Each send waits for its Vert.x reply before the next one starts, so actions reach
            // the handler in list order.
            chain = chain.chain(() -> Uni.createFrom().completionStage(
                            sessionUpdatePublisher.request(action).toCompletionStage())
                    .onItem().invoke(reply ->
                            log.trace("📨 Action {}/{} '{}' replied: {}",
                                    index + 1, actions.size(), label, reply))
                    .onFailure().invoke(err ->
                            log.warn("⚠️ Action {}/{} '{}' failed: {}",
                                    index + 1, actions.size(), label, err.getMessage()))
                    .onFailure().recoverWithNull() // swallow errors so the chain continues to next action
                    .replaceWithVoid());
        }

        // The completion log is written even if some actions failed, because failures were
        // recovered above.
        return chain.invoke(() -> log.info("✅ Completed {} '{}' actions", actions.size(), label));
    }
}
