/*
 * Creates a barcode batch record from a message whose data map carries the batch, a barcode count
 * and a pack instruction id. Before asking barcodeService to create the batch, it checks that the
 * farm, packing shed, packing session and pack instruction all exist. The event-bus handler wraps
 * consume in an activity-master session and fails the message with status 500 on error. consume
 * parses the payload into a ProcessingData holder, then processBarcodeBatchCreation and
 * createBarcodeBatch run as one chain, and the first missing entity ends it with an
 * IllegalStateException. On success the created batch and its id are written back into the same
 * data map.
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

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.barcodes.BarcodeTemplate;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Handles storing a new barcode batch in the database via the event bus event "WriteNewBatchToDB".
 * <p>
 * Behavior:
 * - Stores a BarcodeBatch entity using the barcode service.
 * - Marks the event bus message failed on error.
 *
 * @deprecated This listener is scheduled for removal.
 */
@Slf4j
@Deprecated(forRemoval = true)
public class WriteBarcodeBatchToDbListener extends DefaultBarcodeBatchListener {

    /**
     * Loads the farm that owns the packing shed and pack instruction.
     */
    @Inject
    private IFarmService<?> farmService;
    /**
     * Looks up the packing session named by the message.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Event-bus entry point; the only message interaction here is message.fail on error.
     */
    @VertxEventDefinition("WriteNewBatchToDB")
    public Uni<Void> handleWriteNewBatchToDB(Message<UWEServerMessage> message) {
        log.info("\ud83d\udcbe Processing write new batch to DB for farm: {}", message.body().getFarmId());
        // The failure hook is attached inside the session callback, so any error from parsing,
        // lookup or creation fails the message with status 500 before the Uni completes.
        return SessionUtils.withActivityMaster(
                        BootConfigServer.applicationName,
                        "GraderSystem",
                        (Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]> t) -> consume(t.getItem1(), message.body(), t.getItem3(), t.getItem4())
                                .onFailure().invoke(error -> {
                                    String errorMsg = "WriteBarcodeBatchToDbListener - " + error.getMessage();
                                    message.fail(500, errorMsg);
                                    log.error("\u274c Failed to process barcode measurements for farm: {}", message.body().getFarmId(), error);
                                })
                );
    }

    /**
     * Consume method from DefaultBarcodeBatchListener - processes barcode batch creation.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session,
                             UWEServerMessage message,
                             ISystems<?, ?> system,
                             UUID... token) {
        log.debug("\ud83d\udcbe Processing barcode batch creation with session: {}", session.hashCode());

        // The supplier runs at subscription; any parsing error is rethrown as a RuntimeException
        // and becomes the chain's failure.
        return Uni.createFrom().item(() -> {
                    try {
                        // Extract barcode batch data from message
                        BarcodeBatch barcodeBatch = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .convertValue(message.getData().get("barcodeBatch"), BarcodeBatch.class);
                        // Going through toString accepts an Integer, a Long or a numeric string; a
                        // missing key throws a NullPointerException, which is wrapped like the
                        // other parsing errors.
                        Integer barcodeCount = Integer.valueOf(message.getData().get("barcodeCount").toString());
                        // The id must be in standard UUID text form, or parsing fails here.
                        UUID packInstructionId = UUID.fromString(message.getData().get("packInstructionId").toString());

                        log.debug("\ud83d\udce6 Creating barcode batch with {} barcodes for pack instruction: {}",
                                barcodeCount, packInstructionId);

                        // Passes the three parsed values on as one object so the later stages
                        // receive them together.
                        return new ProcessingData(barcodeBatch, barcodeCount, packInstructionId);
                    } catch (Exception e) {
                        log.error("\u274c Error extracting barcode batch data", e);
                        throw new RuntimeException("Failed to extract barcode batch data", e);
                    }
                })
                .chain(data -> {
                    // Get the farm
                    return farmService.getFarm(session, message.getFarmId(), system, token)
                            .onFailure().invoke(failure -> log.error("\u274c Failed to retrieve farm for ID: {}", message.getFarmId(), failure))
                            .chain(farm -> {
                                // A null farm becomes a failure instead of a NullPointerException
                                // further down.
                                if (farm == null) {
                                    log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                                }

                                log.debug("\u2705 Retrieved farm: {} for barcode batch creation", farm.getName());

                                // Get the packing shed
                                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                // The shed must exist on the farm even though only the farm,
                                // session and instruction are used to create the batch.
                                if (packingShed == null) {
                                    log.error("\u274c PackingShed not found for ID: {}", message.getPackshedId());
                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find packing shed. ID: " + message.getPackshedId()));
                                }

                                return processBarcodeBatchCreation(session, message, farm, packingShed, data, system, token);
                            });
                })
                .onFailure().invoke(failure -> log.error("\u274c Error in barcode batch creation processing", failure));
    }

    private Uni<Void> processBarcodeBatchCreation(Mutiny.Session session,
                                                  UWEServerMessage message,
                                                  Farm<?> farm,
                                                  PackingShed<?> packingShed,
                                                  ProcessingData data,
                                                  ISystems<?, ?> system,
                                                  UUID... token) {
        // Check if packing session exists
        return packingSessionService.getSession(session, message.getPackingSessionId())
                .onFailure().invoke(failure -> log.error("\u274c Failed to retrieve packing session for ID: {}", message.getPackingSessionId(), failure))
                .chain(packingSession -> {
                    // The packing session is checked before the pack instruction, so a request
                    // missing both reports the session.
                    if (packingSession == null) {
                        log.error("\u274c PackingSession not found for ID: {}", message.getPackingSessionId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                    }

                    log.debug("\u2705 Retrieved packing session: {} for barcode batch creation", packingSession.getId());

                    // Get the pack instruction
                    PackInstruction packInstruction = farm.getPackInstruction(data.packInstructionId);
                    // The pack instruction is looked up on the farm by its UUID, taken from the
                    // payload rather than from the message fields.
                    if (packInstruction == null) {
                        log.error("\u274c Pack instruction not found for ID: {}", data.packInstructionId);
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find pack instruction. ID: " + data.packInstructionId));
                    }

                    return createBarcodeBatch(session, message, farm, packInstruction, packingSession, data, system, token);
                });
    }

    /**
     * Creates the batch named by farm name, instruction file number and the incoming batch's
     * generated time string, using a fresh default BarcodeTemplate.
     */
    private Uni<Void> createBarcodeBatch(Mutiny.Session session,
                                         UWEServerMessage message,
                                         Farm<?> farm,
                                         PackInstruction packInstruction,
                                         PackingSession<?> packingSession,
                                         ProcessingData data,
                                         ISystems<?, ?> system,
                                         UUID... token) {
        log.debug("\ud83c\udfed Creating barcode batch for farm: {} with pack instruction: {}",
                farm.getName(), packInstruction.getFileNumber());

        // Create the barcode batch using the barcode service
        return barcodeService.createBarcodeBatch(session,
                        farm.getName(),
                        packInstruction.getFileNumber(),
                        data.barcodeBatch.getGeneratedTimeString(),
                        data.barcodeBatch,
                        data.barcodeCount,
                        new BarcodeTemplate(),
                        packingSession,
                        packInstruction,
                        system, token)
                .onItem().invoke(createdBatch -> {
                    // Writing into the message's own data map replaces the incoming barcodeBatch
                    // entry with the created one and adds its id, so anyone holding this message
                    // object sees the result afterwards.
                    message.getData().put("barcodeBatchId", createdBatch.getId());
                    message.getData().put("barcodeBatch", createdBatch);

                    log.info("\u2705 Created barcode batch: {} with {} barcodes", createdBatch.getId(), data.barcodeCount);
                })
                .onFailure().invoke(e -> log.error("\u274c Error creating barcode batch", e))
                .replaceWithVoid();
    }

    /**
     * Immutable holder for the parsed payload values; the fields are read directly by the chain
     * stages.
     */
    private static class ProcessingData {
        final BarcodeBatch barcodeBatch;
        final Integer barcodeCount;
        final UUID packInstructionId;

        ProcessingData(BarcodeBatch barcodeBatch, Integer barcodeCount, UUID packInstructionId) {
            this.barcodeBatch = barcodeBatch;
            this.barcodeCount = barcodeCount;
            this.packInstructionId = packInstructionId;
        }
    }
}
