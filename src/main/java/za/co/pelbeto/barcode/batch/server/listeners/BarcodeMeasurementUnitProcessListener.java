/*
 * Turns one scanned-barcode event-bus message into a packing measurement unit and two update
 * actions. The handler opens an activity-master context and runs consume, which decodes the
 * barcode and pack-instruction file number and loads the farm. It then passes through a chain of
 * private stages: resolve the pack instruction, build a barcode batch, load the packing session,
 * find the station, build the measurement unit, and send a farm action followed by a session
 * action. Each stage copies the previous stage's message into a new UWEServerMessage and adds its
 * own data entries. Any failure propagates back to the handler, which fails the event-bus reply
 * with code 500.
 */
package za.co.pelbeto.barcode.batch.server.listeners;

import com.entityassist.RootEntity;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;

/**
 * Server-side listener for barcode measurement units.
 * Handles the creation and processing of measurement units from barcodes.
 */
@SuppressWarnings({"DefaultAnnotationParam", "FuseStreamOperations"})
@Slf4j
public class BarcodeMeasurementUnitProcessListener
        extends DefaultBarcodeBatchListener {

    // Receives the farm action built in publishUpdates; the "FarmUpdate" name selects which
    // publisher binding is injected.
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    // Receives the session action that adds the measurement unit to the packing session; it is
    // sent after the farm action.
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    // Used once per message in consume to load the farm named by the message's farm id.
    @Inject
    private IFarmService<?> farmService;

    @Inject
    private ISessionLineService<?> sessionLineService;

    // Used to load the packing session whose id the message must carry; see
    // processPackingMeasurementUnit.
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Handles incoming barcode measurement messages from the event bus.
     *
     * @param message The message containing barcode measurement data
     * @return A Uni that completes when processing is finished
     */
    @VertxEventDefinition("GetBarcodeBatchId")
    public Uni<Void> handleBarcodeMeasurementsListener(Message<UWEServerMessage> message) {
        log.trace("📏 Processing barcode measurements for farm: {}", message.body().getFarmId());

        // The tuple from withActivityMaster supplies the reactive session (item 1), the system
        // (item 3) and the identity tokens (item 4); item 2 is not used here.
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName,"GraderSystem",t->{
            return consume(t.getItem1(), message.body(),t.getItem3(),t.getItem4())
                    .onFailure()
                    .invoke(error -> {
                        // invoke only observes the failure, so the Uni still fails after the reply
                        // has been rejected and the error logged.
                        String errorMsg = "BarcodeMeasurementsListener - " + error.getMessage();
                        message.fail(500, errorMsg);
                        log.error("❌ Failed to process barcode measurements for farm: {}",
                                message.body().getFarmId(), error);
                    });
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session,UWEServerMessage serverMessage, ISystems<?,?> system, UUID... token) {
        // Builds the pipeline lazily: nothing is decoded or loaded until the returned Uni is
        // subscribed.
        log.trace("📏 Processing barcode measurements with session: {}", session.hashCode());

        // Extract processing data from message
        return Uni.createFrom()
                .item(() -> {
                    try {
                        // Extract barcode and associated data from message
                        Map<String, Object> data = serverMessage.getData();
                        // The "barcode" entry arrives as generic map data and is converted into a
                        // Barcode through the shared object mapper bound under
                        // DefaultObjectMapper.
                        Barcode barcode = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(data.get("barcode"),Barcode.class);
                        // Accepts either a number or a numeric string, because the value goes
                        // through toString first; for example 12 or "12" both give 12. A missing
                        // entry or non-numeric text throws, and the catch below wraps that error.
                        Integer packInstructionFileNumber = Integer.valueOf(serverMessage.getData().get("packInstructionFileNumber").toString());


                        // The batch date is stored as LocalDate.toString, which is ISO yyyy-MM-dd
                        // text, so LocalDate.parse in processBarcodeMeasurements reads it back
                        // without a formatter.
                        return new MeasurementProcessingData(
                                barcode,
                                packInstructionFileNumber,
                                barcode.getGeneratedDateTime().toLocalDate().toString()
                        );
                    } catch (Exception e) {
                        log.error("❌ Error extracting barcode measurement data", e);
                        throw new RuntimeException("Failed to extract barcode measurement data", e);
                    }
                })
                .chain(data -> {
                    // The farm is loaded before any pack-instruction or session work, because
                    // every later stage reads its pack instructions or id from this farm.
                    return farmService.getFarm(session,serverMessage.getFarmId(),system,token)
                            .onFailure()
                            .invoke(failure -> log.error("❌ Failed to retrieve farm for ID: {}", serverMessage.getFarmId(), failure))
                            .chain(farm -> {
                                log.trace("✅ Retrieved farm: {} for barcode measurements", farm.getName());
                                return processBarcodeMeasurements(session,serverMessage, farm, data,system,token);
                            });
                })
                .onFailure()
                .invoke(failure -> log.error("❌ Error in barcode measurement processing", failure));
    }

    /**
     * Processes barcode measurements for the given farm and data.
     */
    private Uni<Void> processBarcodeMeasurements(Mutiny.Session session,UWEServerMessage serverMessage,Farm<?> farm, MeasurementProcessingData data, ISystems<?,?> system,UUID...token) {
        // Starts a fresh message seeded from the incoming one, so the packInstructionId added
        // below goes onto this copy and not onto the caller's message.
        UWEServerMessage sm = new UWEServerMessage();
        UweServerMessagePropagation.populate(serverMessage,
                                             sm,
                                             PropagationPolicy.SET_IF_ABSENT);
        return Uni.createFrom()
                .item(() -> {
                    try {
                        // Get pack instruction from farm
                        PackInstruction packInstruction = farm.getPackInstruction(data.packInstructionFileNumber);
                        // A missing file number is thrown inside the try, so the catch wraps it in
                        // a RuntimeException with this IllegalStateException as its cause.
                        if (packInstruction == null) {
                            log.error("❌ Pack instruction not found for file number: {}", data.packInstructionFileNumber);
                            throw new IllegalStateException("Cannot find pack instruction for file number: " + data.packInstructionFileNumber);
                        }
                        sm.getData()
                                .put("packInstructionId", packInstruction.getId());

                        LocalDate localDate = LocalDate.parse(data.barcodeBatchDate);

                        log.debug("🔍 Checking barcode batch for date: {} in pack instruction: {}",
                                localDate, data.packInstructionFileNumber);
                        return new ProcessingContext(packInstruction, localDate);
                    } catch (Exception e) {
                        log.error("❌ Error processing pack instruction for measurements", e);
                        throw new RuntimeException("Failed to process pack instruction for measurements", e);
                    }
                })
                .chain(context -> processBarcodeForBatch(session,sm, farm, data, context,system,token));
    }

    /**
     * Processes the barcode batch and measurement unit creation.
     */
    private Uni<Void> processBarcodeForBatch(Mutiny.Session session,UWEServerMessage serverMessage,Farm<?> farm, MeasurementProcessingData data, ProcessingContext context,ISystems<?,?> system,UUID...token) {
        // This stage's message is seeded from the previous stage's message, so it can carry
        // packInstructionId forward along with the batch entries added here.
        UWEServerMessage message=new UWEServerMessage();
        UweServerMessagePropagation.populate(serverMessage,
                                             message,
                                             PropagationPolicy.SET_IF_ABSENT);

        return Uni.createFrom()
                .item(() -> {
                    try {
                        log.trace("🆕 Creating new barcode batch for date: {}", context.localDate);

                        // Create new barcode batch
                        BarcodeBatch barcodeBatch = new BarcodeBatch();
                        // A new batch id and a new barcodes-state id are generated on every call.
                        // The batch object is only placed on the message data; nothing in this
                        // file stores it.
                        UUID barcodeBatchId = UUID.randomUUID();
                        barcodeBatch.setId(barcodeBatchId);
                        barcodeBatch.setBarcodesStateId(UUID.randomUUID());
                        // withOffsetSameLocal keeps the wall-clock time and only relabels the
                        // offset, so 10:00+02:00 becomes 10:00Z rather than 08:00Z.
                        barcodeBatch.setGeneratedDateTime(data.barcode.getGeneratedDateTime().withOffsetSameLocal(ZoneOffset.UTC));
                        barcodeBatch.setPackInstruction(context.packInstruction);
                        barcodeBatch.setPackInstructionId(context.packInstruction.getId());
                        message.getData()
                                .put("barcodeBatchId", barcodeBatchId);
                        message.getData()
                                .put("barcodeBatch", barcodeBatch);
                        // The count entry takes the barcode's batch number.
                        message.getData()
                                .put("barcodeCount", data.barcode.getBarcodeBatchNumber());

                        message.getData()
                                .put("barcode", data.barcode);
                        // Grader numbers here are one above the station number, so station 0 is
                        // listed as grader 1.
                        message.getData()
                                .put("graders", List.of(data.barcode.getStationNumber() + 1));
                        // This uses the barcode's own offset, not the UTC-relabelled time set on
                        // the batch, so the two timestamps can show different offsets.
                        message.getData()
                                .put("barcodeBatchLocalDate", data.barcode.getGeneratedDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
                        log.trace("📦 Created new barcode batch: {} for {} barcodes", barcodeBatchId, data.barcode.getBarcodeBatchNumber());
                        return barcodeBatchId;


                    } catch (Exception e) {
                        log.error("❌ Error processing barcode batch", e);
                        throw new RuntimeException("Failed to process barcode batch", e);
                    }
                })
                .chain(barcodeBatchId -> processPackingMeasurementUnit(session,message, farm, data, context.packInstruction, barcodeBatchId,system,token));
    }

    /**
     * Processes the creation of a packing measurement unit.
     */
    private Uni<Void> processPackingMeasurementUnit(Mutiny.Session session,UWEServerMessage serverMessage,Farm<?> farm, MeasurementProcessingData data, PackInstruction packInstruction, UUID barcodeBatchId,ISystems<?,?> system,UUID...token) {
        // The packing session id is a precondition. A failed Uni is returned instead of throwing,
        // so the handler's failure path still rejects the event-bus message.
        if (serverMessage.getPackingSessionId() == null) {
            log.error("❌ No packingSessionId on message for barcode {} (farmId={}, packshedId={}); measurement unit cannot be added to a session. Check that the upstream barcode message propagated the packing-session context.",
                      data.barcode.getGeneratedString(), serverMessage.getFarmId(), serverMessage.getPackshedId());
            return Uni.createFrom().failure(new IllegalStateException(
                    "Cannot add measurement unit: packingSessionId is missing on the message for barcode "
                            + data.barcode.getGeneratedString()));
        }
        return packingSessionService.getSession(session,serverMessage.getPackingSessionId())
                .onFailure()
                .invoke(failure -> log.error("❌ Failed to retrieve packing session for ID: {}", serverMessage.getPackingSessionId(), failure))
                .chain(packingSession -> {
                    // A lookup that succeeds with no session is turned into a failure here,
                    // because every later step needs the session's id and stations.
                    if (packingSession == null) {
                        log.error("❌ PackingSession not found for ID: {}", serverMessage.getPackingSessionId());
                        return Uni.createFrom()
                                .failure(new IllegalStateException("Cannot find packing session. ID: " + serverMessage.getPackingSessionId()));
                    }

                    return createMeasurementUnit(session,serverMessage, farm, data, packInstruction, packingSession, barcodeBatchId,system,token);
                });
    }

    /**
     * Creates the measurement unit and publishes updates.
     */
    private Uni<Void> createMeasurementUnit(Mutiny.Session session,UWEServerMessage serverMessage,Farm<?> farm, MeasurementProcessingData data, PackInstruction packInstruction, PackingSession<?> packingSession, UUID barcodeBatchId,ISystems<?,?> system,UUID... token) {
        // Mark barcode as scanned
        data.barcode.setScanned(true);
        // These mutate the same Barcode instance that was decoded in consume. The scanned flag,
        // session id and scan time therefore travel with it into every message built later.
        data.barcode.setScannedSessionId(packingSession.getId());
        // The scan time is the value from RootEntity.getNow with a UTC offset attached.
        data.barcode.setScannedDateTime(RootEntity.getNow().atOffset(ZoneOffset.UTC));

        // Update batch and create measurement
        return Uni.createFrom().voidItem()
                .chain(barcodeBatch -> {
                    Station<?> station = null;

                    // Get station from packing session
                    station = packingSession.getStation(data.barcode.getStationNumber());

                    if (station == null) {
                        log.error("❌ Barcode on unassigned station: {}. Cannot process.", data.barcode.getStationNumber());
                        return Uni.createFrom()
                                .failure(new IllegalStateException("Barcode on a station that is not assigned to a line - Station: " + data.barcode.getStationNumber()));
                    }

                    log.trace("✅ Processing barcode on station: {} (grader: {})", station.getStationNumber(), station.getGraderNumber());

                    // Errors while building the unit are returned as a failed Uni rather than
                    // thrown, which keeps them on the same failure path as the missing-station
                    // case.
                    try {
                        // Create measurement unit
                        PackingMeasurementUnit measurement = getPackingMeasurementUnit(
                                farm.getId(),
                                data.barcode.getGeneratedString(),
                                packInstruction.getFileNumber(),
                                data.barcode,
                                farm,
                                station,
                                packingSession
                        );
                        measurement.setPackInstructionFileNumber(packInstruction.getFileNumber());

                        // Ensure the measurement unit carries an id
                        if (measurement.getId() == null) {
                            measurement.setId(UUID.randomUUID());
                        }
                        // The originating event id is optional. A value that is not a valid UUID
                        // string is logged and skipped, and the unit is still created without it.
                        Object originatingEventId = serverMessage.getData().get("originatingEventId");
                        if (originatingEventId != null) {
                            try {
                                measurement.setOriginatingEventId(UUID.fromString(originatingEventId.toString()));
                            } catch (IllegalArgumentException ex) {
                                log.warn("⚠️ Ignoring malformed originatingEventId '{}': {}", originatingEventId, ex.getMessage());
                            }
                        }

                        // Create publishing message
                        UWEServerMessage sm = new UWEServerMessage();
                        // The publishing message layers the station, grader and measurement
                        // entries on top of the data carried from the batch stage.
                        UweServerMessagePropagation.populate(serverMessage,
                                                             sm,
                                                             PropagationPolicy.SET_IF_ABSENT);
                        sm.getData()
                                .put("barcode", data.barcode);
                        sm.getData()
                                .put("stationId", station.getId());
                        sm.getData()
                                .put("stationNumber", station.getStationNumber());
                        sm.getData()
                                .put("packingMeasurementUnit", measurement);
                        sm.getData()
                                .put("graderNumber", station.getGraderNumber());

                        log.trace("✅ Created measurement unit for barcode: {} on station: {} with weight: {} kg",
                                data.barcode.getGeneratedString(), station.getStationNumber(), measurement.getKgs());

                        return publishUpdates(sm, data.barcode, station.getId(), station.getStationNumber(), measurement);

                    } catch (Exception e) {
                        log.error("❌ Error creating measurement unit", e);
                        return Uni.createFrom().failure(new RuntimeException("Failed to create measurement unit", e));
                    }
                });
    }

    /**
     * Publishes the farm and session update actions.
     */
    private Uni<Void> publishUpdates(UWEServerMessage serverMessage,Barcode barcode, UUID stationId, int stationNumber, PackingMeasurementUnit measurement) {
        // Both sends run inside the item supplier, so they happen only when the Uni is subscribed,
        // and the farm action always goes out before the session action.
        return Uni.createFrom()
                .item(() -> {
                    try {
                        // fiaSM is seeded from the publishing message, and no further entries are
                        // added to it here before the farm action is built from it.
                        UWEServerMessage fiaSM=new UWEServerMessage();
                        UweServerMessagePropagation.populate(serverMessage,
                                                             fiaSM,
                                                             PropagationPolicy.SET_IF_ABSENT);

                        FarmIdentifiableAction<?> fia= new FarmIdentifiableAction(fiaSM);
                        fia.setFarmAction(FarmAction.AddBarcodeToPackInstructionAction);

                        farmUpdatePublisher.send(fia);
                        log.trace("📤 Published farm update action for barcode addition");
                        UWEServerMessage serverMessageMeasurementUnit=new UWEServerMessage();
                        UweServerMessagePropagation.populate(serverMessage,
                                                             serverMessageMeasurementUnit,
                                                             PropagationPolicy.SET_IF_ABSENT);
                        PackingSessionIdentifiableAction<?> psi = new PackingSessionIdentifiableAction(serverMessageMeasurementUnit);
                        serverMessageMeasurementUnit.getData()
                                .put("barcode", barcode);
                        serverMessageMeasurementUnit.getData()
                                .put("stationId", stationId);
                        serverMessageMeasurementUnit.getData()
                                .put("stationNumber", stationNumber);
                        serverMessageMeasurementUnit.getData()
                                .put("packingMeasurementUnit", measurement);
                        // Unlike the publishing message built in createMeasurementUnit, which uses
                        // station.getGraderNumber, this entry is computed as station number plus
                        // one; for example station 3 gives 4.
                        serverMessageMeasurementUnit.getData()
                                .put("graderNumber", stationNumber + 1);

                        psi.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);

                        sessionUpdatePublisher.send(psi);
                        log.trace("📤 Published session update action for measurement unit");
                        // The null item is discarded by replaceWithVoid, which completes the Uni
                        // with no value.
                        return null;
                    } catch (Exception e) {
                        log.error("❌ Error publishing updates", e);
                        throw new RuntimeException("Failed to publish updates", e);
                    }
                })
                .replaceWithVoid();
    }

    /**
     * Creates a new packing measurement unit instance.
     */
    private PackingMeasurementUnit getPackingMeasurementUnit(UUID farmId, String generatedString, Integer packInstructionNumber,
                                                             Barcode barcode, Farm<?> farm, Station<?> station, PackingSession<?> packingSession) {
        // Every unit gets a random id, so the null-id check in createMeasurementUnit does not
        // change a unit coming from here.
        PackingMeasurementUnit measurement = new PackingMeasurementUnit(generatedString);
        measurement.setId(UUID.randomUUID());
        if(station!=null)
        {
            measurement.setStationNumber(station.getStationNumber());
        }
        // OffsetDateTime.now uses the JVM's default zone, unlike the UTC-relabelled batch and scan
        // times.
        measurement.setCreatedDate(OffsetDateTime.now());
        measurement.setPackInstructionFileNumber(packInstructionNumber);
        measurement.setBarcode(true);
        measurement.setWaste(false);

        // Get pack instruction for additional configuration
        PackInstruction pi = farm.getPackInstruction(packInstructionNumber);

        // Count = 1 box
        measurement.setCount(1);

        // Weight = box weight = unitWeight * unitsPerBox
        measurement.setKgs(pi.getUnitWeight() * pi.getUnitsPerBox());

        // Calculate EKW count: Total kilograms (box weight) divided by 4.5
        double boxWeight = pi.getUnitWeight() * pi.getUnitsPerBox();
        // The ekw count is the box weight divided by 4.5. For example, a unit weight of 0.25 with
        // 18 units per box gives 4.5 kg and an ekw count of 1.0, while a 10 kg box gives about
        // 2.22.
        double ekwCount = boxWeight / 4.5;
        measurement.setEkwCount(ekwCount);

        log.trace("📊 Created measurement unit: count={} (box), weight={} kg, ekwCount={}",
                measurement.getCount(), measurement.getKgs(), ekwCount);

        return measurement;
    }

    /**
     * Data class to hold extracted measurement processing data.
     */
    private static class MeasurementProcessingData {
        /**
         * Holds the decoded barcode for every later stage, and its scanned fields are updated in
         * place in createMeasurementUnit.
         */
        final Barcode barcode;
        final Integer packInstructionFileNumber;
        /**
         * ISO local-date text taken from the barcode's generated time, parsed back into a
         * LocalDate in processBarcodeMeasurements.
         */
        final String barcodeBatchDate;

        MeasurementProcessingData(Barcode barcode, Integer fileNumber,
                                  String date) {
            this.barcode = barcode;
            this.packInstructionFileNumber = fileNumber;
            this.barcodeBatchDate = date;
        }
    }

    /**
     * Context holder for processing operations.
     */
    private static class ProcessingContext {
        /**
         * Pairs the resolved pack instruction with the parsed batch date so that
         * processBarcodeForBatch receives both from one stage result.
         */
        final PackInstruction packInstruction;
        final LocalDate localDate;

        ProcessingContext(PackInstruction packInstruction, LocalDate localDate) {
            this.packInstruction = packInstruction;
            this.localDate = localDate;
        }
    }
}
