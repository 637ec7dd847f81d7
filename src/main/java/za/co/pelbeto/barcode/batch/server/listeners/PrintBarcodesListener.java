/*
 * Turns a print request for one packing shed of a farm into rendered PRN label files, one for each
 * usable selected pack instruction, covering all selected grader stations, and advances the farm's
 * daily barcode counter as it goes. The event-bus handler opens an activity-master session,
 * processPrintBarcodes resolves the farm and packing shed, and processBarcodeData builds a single
 * lazy Uni chain. For each instruction that chain reserves a start number per station, renders,
 * consumes the rest of the count per station, then updates the farm cache. Instructions run
 * strictly one after another because every step is chained onto the previous one.
 */
package za.co.pelbeto.barcode.batch.server.listeners;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Tuple4;
import io.vertx.core.eventbus.Message;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.barcode.batch.server.rules.RulesBasedBarcodeRenderer;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackInstructionService;
import za.co.pelbeto.web.dto.GraderDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;

/**
 * Handles printing of barcodes via the event bus event "PrintBarcodes".
 * <p>
 * Behavior:
 * - If message data contains the key dontPrint: do not print, return success.
 * - Renders one PRN per selected pack instruction for all selected graders.
 * - On error: marks message failed.
 * <p>
 * Uses BootConfigServer.applicationName for the session.
 */
@Log4j2
public class PrintBarcodesListener extends DefaultBarcodeBatchListener {

    /**
     * Resolves the farm by id and persists its cache after each instruction's barcodes have been
     * consumed.
     */
    @Inject
    private IFarmService<?> farmService;
    /**
     * Hands out the next daily barcode number for a farm and pack instruction; each call consumes
     * one number.
     */
    @Inject
    private IPackInstructionService<?> packInstructionService;

    /**
     * Event-bus entry point: replies "success" or fails the message, so every request gets exactly
     * one answer from this handler.
     */
    @VertxEventDefinition("PrintBarcodes")
    public Uni<Void> handlePrintBarcodes(Message<UWEServerMessage> message) {
        log.info("\ud83d\udda8\ufe0f Processing print barcodes for farm: {}", message.body().getFarmId());
        // The callback receives a tuple from which only the reactive session (item 1), the system
        // (item 3) and the token array (item 4) are passed on to the processing code.
        return SessionUtils.withActivityMaster(
                        BootConfigServer.applicationName,
                        "GraderSystem",
                        (Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]> t) ->
                                processPrintBarcodes(t.getItem1(), message.body(), t.getItem3(), t.getItem4())
                )
                .onItem().invoke(() -> {
                    // Also runs when nothing was printed, that is for a dontPrint request or an
                    // empty instruction list, so "success" does not prove a file was written.
                    message.reply("success");
                    log.trace("\u2705 Successfully processed print barcodes for farm: {}", message.body().getFarmId());
                })
                .onFailure().invoke(error -> {
                    String errorMsg = "PrintBarcodes - " + error.getMessage();
                    // Every failure, including a missing farm, missing shed, bad count or render
                    // IOException, reaches the caller as status 500 with the error text after the
                    // prefix.
                    message.fail(500, errorMsg);
                    log.error("\u274c Failed to process print barcodes for farm: {}", message.body().getFarmId(), error);
                });
    }

    private Uni<Void> processPrintBarcodes(Mutiny.Session session,
                                           UWEServerMessage message,
                                           ISystems<?, ?> system,
                                           UUID... token) {
        log.debug("\ud83d\udda8\ufe0f Processing print barcodes with session: {}", session.hashCode());

        // If explicitly disabled, skip printing
        if (message.getData().containsKey("dontPrint")) {
            // Only the key's presence is tested, so a request carrying dontPrint=false is skipped
            // as well.
            log.debug("\u23ed\ufe0f Printing disabled for this request, skipping");
            return Uni.createFrom().voidItem();
        }

        // A null farm is turned into a failed Uni rather than being dereferenced, so the handler's
        // failure path answers the message.
        return farmService.getFarm(session, message.getFarmId(), system, token)
                .onFailure().invoke(failure -> log.error("\u274c Failed to retrieve farm for ID: {}", message.getFarmId(), failure))
                .chain(farm -> {
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                    }
                    log.debug("\u2705 Retrieved farm: {} for barcode printing", farm.getName());

                    // The packing shed is looked up on the loaded farm object by the message's
                    // packshed id; its barcode configuration is read later.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("\u274c PackingShed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packing shed. ID: " + message.getPackshedId()));
                    }

                    return processBarcodeData(session, message, farm, packingShed, system, token);
                })
                .onFailure().invoke(failure -> log.error("\u274c Error in barcode printing processing", failure));
    }

    private Uni<Void> processBarcodeData(Mutiny.Session session,
                                         UWEServerMessage message,
                                         Farm<?> farm,
                                         PackingShed<?> packingShed,
                                         ISystems<?, ?> system,
                                         UUID... token) {
        log.debug("\ud83d\udd0d Processing barcode data for farm: {} with session: {}", farm.getName(), session.hashCode());
        // Deferred, so payload parsing and chain building happen only at subscription; synchronous
        // exceptions thrown while building, such as a non-numeric file number or an invalid count,
        // are caught below and become a failed Uni.
        return Uni.createFrom().deferred(() -> {
            try {
                // Extract expected data payload
                int countForStations = 0;
                List<List<Map<String, Object>>> graders = new ArrayList<>();
                PackInstructionDTO[] packInstructionDTOS = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                        .convertValue(message.getData().get("selectedInstructions"), PackInstructionDTO[].class);
                GraderDTO[] graderDTOs = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                        .convertValue(message.getData().get("selectedGraders"), GraderDTO[].class);

                // The cast requires count to arrive as an Integer; any other runtime type throws
                // ClassCastException, which the catch below turns into a failure.
                Integer countPerGraderPerInstructionToPrint = (Integer) message.getData().get("count");
                var barcodeConfig = packingShed.getBarcodeConfig();
                // A missing or empty instruction list succeeds without printing, and returns
                // before count is validated, so a bad count goes unreported in that case.
                if (packInstructionDTOS == null || packInstructionDTOS.length <= 0) {
                    return Uni.createFrom().voidItem();
                }

                // Count-based printing only: one PRN per PIN for all selected graders
                List<Integer> stationNumbers = Arrays.stream(graderDTOs)
                        .map(GraderDTO::getStationNumber)
                        .collect(Collectors.toList());

                if (countPerGraderPerInstructionToPrint == null || countPerGraderPerInstructionToPrint <= 0) {
                    throw new IllegalArgumentException("Invalid 'count' provided for printing");
                }

                // We'll render PRN for each PIN using station-based start numbers computed per station
                var renderer = new RulesBasedBarcodeRenderer();
                LocalDate today = LocalDate.now();

                // Starts as an already-completed void Uni; each instruction appends its reserve,
                // render, consume and cache-update steps to it.
                Uni<Void> sequence = Uni.createFrom().voidItem();
                for (PackInstructionDTO dto : packInstructionDTOS) {
                    // Instructions with no usable file number are skipped silently; a file number
                    // that is not an integer after trimming fails the whole request through the
                    // catch.
                    if (dto == null || dto.getFileNumber() == null || dto.getFileNumber().isBlank()) continue;
                    int fileNo = Integer.parseInt(dto.getFileNumber().trim());
                    // An unknown file number is logged and skipped, so the other instructions
                    // still print.
                    PackInstruction packInstruction = farm.getPackInstruction(fileNo);
                    if (packInstruction == null) {
                        log.warn("PackInstruction not found for file number {} \u2014 skipping", fileNo);
                        continue;
                    }

                    // Build a map of station -> barcode start number, reserving one barcode per station
                    Map<Integer, Integer> startByStation = new HashMap<>();
                    // Chains one nextBarcodeNumberForToday call per station, in list order, and
                    // stores each result as that station's start number. A null station is keyed
                    // as 0, and a repeated station reserves twice, with the later number
                    // overwriting the earlier one.
                    Uni<Void> stationSeq = Uni.createFrom().voidItem();
                    for (Integer st : stationNumbers) {
                        stationSeq = stationSeq.chain(() ->
                                packInstructionService.nextBarcodeNumberForToday(session, farm.getName(), farm, packInstruction, system, token)
                                        .invoke(next -> startByStation.put(st == null ? 0 : st, next))
                                        .replaceWithVoid()
                        );
                    }

                    // Final copies let the lambdas below capture the values of this loop pass.
                    final List<Integer> stationNumbersFinal = stationNumbers;
                    final RulesBasedBarcodeRenderer rendererFinal = renderer;
                    final PackingShed<?> packingShedFinal = packingShed;
                    final int fileNoFinal = fileNo;
                    final Map<Integer, Integer> startByStationFinal = startByStation;
                    final int countFinal = countPerGraderPerInstructionToPrint;
                    final PackInstruction packInstructionFinal = packInstruction; // ensure effectively final for lambdas

                    // Built on stationSeq, so all of this instruction's start numbers are reserved
                    // before rendering. Because stationSeq is lazy, those reservations run only
                    // when the outer sequence reaches this step.
                    Uni<Void> renderUni = stationSeq.invoke(() -> {
                        try {
                            String prnPath = rendererFinal.renderAndWriteCountBased(packInstructionFinal,
                                    stationNumbersFinal,
                                    countFinal,
                                    packingShedFinal,
                                    startByStationFinal);
                            log.info("\u2705 Generated PRN (count-based) for PIN {} stations {} x {} at: {}", fileNoFinal, stationNumbersFinal, countFinal, prnPath);
                        } catch (IOException e) {
                            // Wrapping the IOException fails the chain, so later instructions and
                            // this instruction's cache update do not run.
                            throw new RuntimeException(e);
                        }
                    }).replaceWithVoid();

                    // Chain this file's rendering first
                    sequence = sequence.chain(() -> renderUni);

                    // Then consume the remaining barcodes so the daily counter advances.
                    // We already consumed 1 per station in the startByStation map above.
                    // So here we consume (count-1) per station to keep the daily cache advancing to (count) total.
                    if (countPerGraderPerInstructionToPrint > 1) {
                        // Example: count 3 with stations [4, 7] makes 2 reservations plus 2 × (3 −
                        // 1) = 4 calls here, 6 in all, that is 3 numbers per station. With count 1
                        // only the reservations happen.
                        for (Integer st : stationNumbers) {
                            for (int i = 1; i < countPerGraderPerInstructionToPrint; i++) {
                                // Each number drawn here is discarded; the call is made only to
                                // move the daily counter forward.
                                sequence = sequence.chain(() -> packInstructionService.nextBarcodeNumberForToday(session, farm.getName(), farm, packInstruction, system, token)
                                        .replaceWithVoid());
                            }
                        }
                    }

                    // Finally persist updated farm cache
                    sequence = sequence.chain(() -> farmService.updateCache(session, farm.getId(), farm, system, token).replaceWithVoid());
                }

                // Nothing has executed yet; the caller's subscription runs the whole chain in
                // order.
                return sequence;

            } catch (Exception e) {
                log.error("\u274c Error processing barcode data for farm: {}", farm.getName(), e);
                // Errors raised while the chain is being built are wrapped with context; failures
                // from the chained steps themselves are not routed through this catch.
                return Uni.createFrom().failure(new RuntimeException("Failed to process barcode printing", e));
            }
        });
    }

    /**
     * Consume method from DefaultBarcodeBatchListener - processes print barcodes.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session,
                             UWEServerMessage message,
                             ISystems<?, ?> system,
                             UUID... token) {
        // Runs the same flow without opening a session or answering an event-bus message, so the
        // caller supplies the session, system and token.
        return processPrintBarcodes(session, message, system, token);
    }
}
