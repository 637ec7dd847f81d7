/*
 * Keeps packing-session stations in a remote arrangement store and turns them back into Station
 * objects. Writes go through RestClients calls tagged "GraderSystem": a station arrangement is
 * created along with five resource items that hold its serialized result maps, and it is then
 * linked as a child of its line under the value "<lineId>_<graderNumber>". createStation and the
 * create branch of updateStation share createStationArrangementViaRest. Reads use the injected
 * arrangement service and a Hibernate Reactive session: findStation and
 * findGraderSessionWithOnlyGraderNumber locate the station's arrangement id and pass it to
 * toStation. The first toStation overload loads the arrangement, and the second fills a Station
 * from its classification values and resource data. Each Mutiny step starts only after the
 * previous one emits, so a failure skips every later step.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Singleton whose only state is the three injected collaborators, so concurrent callers share them
 * and nothing else; every per-call value lives in lambda captures.
 */
@Singleton
@Log4j2
public class StationService
        implements IStationService<StationService>, IUWESystem {

    /**
     * Loads arrangements by id for the read paths (findStation and
     * findGraderSessionWithOnlyGraderNumber) within the caller's Mutiny session.
     */
    @Inject
    private IArrangementsService<?> arrangementService;

    /**
     * Used only by findGraderSessionWithOnlyGraderNumber, to load the packing session that
     * toStation needs when no session object is passed in.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Carries every write in this class (resource item creates and data updates, arrangement
     * creates and updates) plus the existence and resource lookups in updateStation; each call
     * names the "GraderSystem" system.
     */
    @Inject
    private RestClients restClients;

    /**
     * Convenience overload that passes a null rules type to the full overload below.
     */
    @Override
    public Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, ISystems<?, ?> system, UUID... identityToken) {
        // Forwards session, farm, station, system and identity token unchanged.
        return getAllGroups(session, farm, station, null, system, identityToken);
    }

    @Override
    public Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, String rulesType, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔍 Getting all groups for station: {}", station.getId());

        // The supplier runs on subscription, not when this method is called. Set.of rejects null,
        // so a station without a pack instruction group makes the Uni fail with
        // NullPointerException instead of emitting an empty set.
        return Uni.createFrom().item(() -> {
            Set<PackInstructionGroup> groups = Set.of(station.getPackInstructionGroup());
            log.trace("✅ Retrieved {} groups for station: {}", groups.size(), station.getId());
            return groups;
        });
    }

    /**
     * Creates the station's arrangement and resource items, then links it under the line. On
     * success the same station object comes back, with its id set.
     */
    @Override
    public Uni<Station<?>> createStation(String farmName, Farm<?> farm, String packshedName,
                                         SessionLine line, Integer stationNumber, Station<?> station,
                                         PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken) {
        // Emits the caller's station lazily, so the lookups and validation below run only when the
        // returned Uni is subscribed.
        return Uni.createFrom().item(() -> {
            log.trace("🔧 Creating station: {} for line: {}", stationNumber, line.getName());
            return station;
        })
                .chain(s -> {
                    // A packshed missing from the farm also leads to the placeholder grader below.
                    // station.getGraderNumber() must be non-null, because intValue() unboxes it.
                    PackingShed<? extends PackingShed<?>> packshed = farm.getPackShed(packshedName);
                    Grader grader = packshed != null ? packshed.getGrader(station.getGraderNumber().intValue()) : null;

                    // Tolerate missing grader metadata by continuing with a placeholder grader
                    if (grader == null) {
                        log.warn("⚠️ Grader not found for graderNumber {} in packshed {} — creating placeholder grader to continue station creation",
                                station.getGraderNumber(), packshedName);
                        // The placeholder carries only the grader number, so the type value and
                        // the child link built later still use the grader number, e.g.
                        // "<lineId>_3" for grader 3.
                        grader = new Grader();
                        grader.setGraderNumber(station.getGraderNumber());
                    }

                    // Only zero is rejected, and a null station number fails on unboxing. Either
                    // way the exception is thrown inside chain, so it fails the returned Uni
                    // before any REST call is sent.
                    if (stationNumber == 0) {
                        throw new UnsupportedOperationException("Invalid Station Number. Range is 1 - 254");
                    }

                    // A caller-supplied id is kept so the arrangement key equals the station id;
                    // otherwise a random id is generated and written back onto the caller's
                    // station object.
                    UUID key = station.getId() != null ? station.getId() : UUID.randomUUID();
                    station.setId(key);

                    // Lambdas can only capture effectively final locals, and grader may have been
                    // reassigned above.
                    final Grader finalGrader = grader;
                    // The link step runs only after the arrangement and its five resource items
                    // have been created; if creation fails, no link is attempted.
                    return createStationArrangementViaRest(line, finalGrader, station, packingSession, key, system, identityToken)
                            .chain(createdStation -> {
                                // Also link the new station as a child of the line arrangement
                                ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                                // The update targets the line's arrangement, adding the station as
                                // one of its child arrangements.
                                linkDto.setArrangementId(line.getId());

                                RelationshipUpdateEntry childEntry = new RelationshipUpdateEntry();
                                // Same value as the station arrangement's typeValue in
                                // createStationArrangementViaRest and as the search value
                                // findStation uses, e.g. line id L with grader 3 gives "L_3".
                                String childValue = "" + line.getId() + "_" + (finalGrader != null ? finalGrader.getGraderNumber() : station.getStationNumber());
                                childEntry.setAddOrUpdate(Map.of(PackingSessionClassifications.PackingSessionStationClassifications.toString(), childValue));
                                linkDto.setChildArrangements(childEntry);

                                log.trace("📤 Linking station {} as child of line {} via REST", station.getId(), line.getId());
                                // If this call fails, the station arrangement and resource items
                                // created above remain, and the returned Uni fails; nothing here
                                // removes them.
                                return restClients.updateArrangement("GraderSystem", linkDto)
                                        .invoke(resp -> log.trace("✅ Station {} linked as child of line {}", station.getId(), line.getId()))
                                        .replaceWith(createdStation);
                            })
                            .onItem().invoke(created -> log.trace("✅ Station persisted and linked during createStation call: {}", created != null ? created.getId() : null));
                });
    }

    /**
     * Creates the station's 5 resource items (scale, barcode, intake scale, intake barcode, waste) via REST,
     * then creates the station arrangement with its classifications and those resource items.
     * Returns the given station object.
     */
    private Uni<Station<?>> createStationArrangementViaRest(SessionLine line, Grader grader, Station<?> station,
                                                             PackingSession<?> packingSession, UUID stationId,
                                                             ISystems<?, ?> system, UUID... identityToken) {
        // The station's id must already be set; its string form becomes the dataValue of all five
        // resource items below.
        String stationIdStr = station.getId().toString();

        // Build ResourceItemCreateDTOs for all 5 resource items
        ResourceItemCreateDTO scaleCreateDto = new ResourceItemCreateDTO();
        // The resource item type is the classification name, and the same name keys the resources
        // map on the arrangement below; chainResourceItemDataUpdate and toStation look items up by
        // that name.
        scaleCreateDto.setType(PackingSessionClassifications.StationScaleResults.toString());
        scaleCreateDto.setDataValue(stationIdStr);
        // The results are serialized now, when the method is called, so the stored data reflects
        // the station's maps at this moment and not at subscription time.
        scaleCreateDto.setData(writeValueAsBytes(station.getScaleResults()));

        ResourceItemCreateDTO barcodeCreateDto = new ResourceItemCreateDTO();
        barcodeCreateDto.setType(PackingSessionClassifications.StationBarcodeResults.toString());
        barcodeCreateDto.setDataValue(stationIdStr);
        barcodeCreateDto.setData(writeValueAsBytes(station.getBarcodeResults()));

        ResourceItemCreateDTO intakeScaleCreateDto = new ResourceItemCreateDTO();
        intakeScaleCreateDto.setType(PackingSessionClassifications.StationIntakeScaleResults.toString());
        intakeScaleCreateDto.setDataValue(stationIdStr);
        intakeScaleCreateDto.setData(writeValueAsBytes(station.getIntakeScaleResults()));

        ResourceItemCreateDTO intakeBarcodeCreateDto = new ResourceItemCreateDTO();
        intakeBarcodeCreateDto.setType(PackingSessionClassifications.StationIntakeBarcodeResults.toString());
        intakeBarcodeCreateDto.setDataValue(stationIdStr);
        intakeBarcodeCreateDto.setData(writeValueAsBytes(station.getIntakeBarcodeResults()));

        ResourceItemCreateDTO wasteCreateDto = new ResourceItemCreateDTO();
        wasteCreateDto.setType(PackingSessionClassifications.StationWasteResults.toString());
        wasteCreateDto.setDataValue(stationIdStr);
        wasteCreateDto.setData(writeValueAsBytes(station.getWasteResults()));

        // This log is written when the chain is assembled, before any of the requests below has
        // completed.
        log.trace("📤 Creating 5 resource items via REST for station {}", station.getId());

        // Chain all 5 resource item creates
        Uni<ResourceItemDTO> scaleRi = restClients.createResourceItem("GraderSystem", scaleCreateDto);
        Uni<ResourceItemDTO> barcodeRi = restClients.createResourceItem("GraderSystem", barcodeCreateDto);
        Uni<ResourceItemDTO> intakeScaleRi = restClients.createResourceItem("GraderSystem", intakeScaleCreateDto);
        Uni<ResourceItemDTO> intakeBarcodeRi = restClients.createResourceItem("GraderSystem", intakeBarcodeCreateDto);
        Uni<ResourceItemDTO> wasteRi = restClients.createResourceItem("GraderSystem", wasteCreateDto);

        return scaleRi.chain(scale ->
                barcodeRi.chain(barcode ->
                        intakeScaleRi.chain(intakeScale ->
                                intakeBarcodeRi.chain(intakeBarcode ->
                                        wasteRi.chain(waste -> {
                                            // Build classifications map
                                            Map<String, String> classifications = new LinkedHashMap<>();
                                            // The current time with its offset is stored as ISO
                                            // date-time text.
                                            classifications.put(PackingSessionClassifications.PackingSessionStationCreatedDate.toString(),
                                                    OffsetDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
                                            // String concatenation turns a null into the text
                                            // "null", e.g. station number 4 becomes "4" and a
                                            // missing number becomes "null".
                                            classifications.put(PackingSessionClassifications.StationNumber.toString(), "" + station.getStationNumber());
                                            classifications.put(PackingSessionClassifications.StationGraderNumber.toString(), "" + station.getGraderNumber());
                                            classifications.put(PackingSessionClassifications.StationIntake.toString(), "" + station.isIntake());
                                            // The running totals are stored as a JSON array
                                            // string, which toStation reads back as Double[].
                                            classifications.put(PackingSessionClassifications.StationRunningTotals.toString(), writeValueAsString(station.getGraderIndexRunningTotals()));
                                            // The target is computed from the packing session, and
                                            // the four bonus values below come from its bonus
                                            // structure, so packingSession and getBonusStructure()
                                            // must be non-null.
                                            classifications.put(PackingSessionClassifications.PackingSessionStationTarget.toString(), "" + station.getStationTargetKg(packingSession));
                                            classifications.put(PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(),
                                                    String.valueOf(packingSession.getBonusStructure().getPayPerInstructionUnit()));
                                            classifications.put(PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(),
                                                    String.valueOf(packingSession.getBonusStructure().getTargetReachEKW()));
                                            classifications.put(PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(),
                                                    String.valueOf(packingSession.getBonusStructure().getNumberOfUnitsOfTargetReachEKW()));
                                            classifications.put(PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached.toString(),
                                                    String.valueOf(packingSession.getBonusStructure().getPayTheStaffMemberCentsPerEKWThereafter()));

                                            // Build resources map (classification name → resource item UUID)
                                            Map<String, String> resources = new LinkedHashMap<>();
                                            resources.put(PackingSessionClassifications.StationScaleResults.toString(), scale.getResourceItemId().toString());
                                            resources.put(PackingSessionClassifications.StationBarcodeResults.toString(), barcode.getResourceItemId().toString());
                                            resources.put(PackingSessionClassifications.StationIntakeScaleResults.toString(), intakeScale.getResourceItemId().toString());
                                            resources.put(PackingSessionClassifications.StationIntakeBarcodeResults.toString(), intakeBarcode.getResourceItemId().toString());
                                            resources.put(PackingSessionClassifications.StationWasteResults.toString(), waste.getResourceItemId().toString());

                                            // Create the arrangement
                                            ArrangementCreateDTO arrangementCreateDto = new ArrangementCreateDTO();
                                            // Keying the arrangement by the station id lets
                                            // updateStation and the link step address it directly
                                            // with station.getId().
                                            arrangementCreateDto.setKey(station.getId());
                                            arrangementCreateDto.setType(GraderArrangementTypes.PackingSessionGrader.toString());
                                            arrangementCreateDto.setClassification(PackingSessionClassifications.PackingSessionStationClassifications.toString());
                                            // Uses the same "<lineId>_<number>" form as the child
                                            // link, falling back to the station number when no
                                            // grader is given.
                                            arrangementCreateDto.setTypeValue("" + line.getId() + "_" +
                                                    (grader != null ? grader.getGraderNumber() : station.getStationNumber()));
                                            arrangementCreateDto.setClassifications(classifications);
                                            arrangementCreateDto.setResources(resources);

                                            log.trace("📤 Sending createArrangement REST call for station {}", station.getId());

                                            return restClients.createArrangement("GraderSystem", arrangementCreateDto)
                                                    .invoke(response -> log.trace("✅ createArrangement REST response received for station {}: arrangementId={}", station.getId(),
                                                            response != null ? response.getArrangementId() : null))
                                                    .map(response -> station);
                                        })
                                )
                        )
                )
        );
    }

    /**
     * Upsert for a station. If its arrangement exists, the classifications are updated and the
     * five result blobs rewritten; otherwise it is created and linked under the line, as in
     * createStation.
     */
    @Override
    public Uni<Station<?>> updateStation(String farmName, Farm<?> farm, String packshedName, SessionLine line, Integer stationNumber,
                                         PackingSession<?> packingSession, Grader grader, Station<?> station, ISystems<?, ?> system, UUID... identityToken) {
        // line may be null here; it is checked only on the create branch.
        log.trace("🔄 updateStation started for station: {} (line: {})", stationNumber, line != null ? line.getId() : "null");

        // Build classification updates
        Map<String, String> classificationUpdates = new LinkedHashMap<>();
        // Running counts are written here but not at creation, so a freshly created station has no
        // running-counts classification until its first update.
        classificationUpdates.put(PackingSessionClassifications.StationRunningTotals.toString(), writeValueAsString(station.getGraderIndexRunningTotals()));
        classificationUpdates.put(PackingSessionClassifications.StationRunningCounts.toString(), writeValueAsString(station.getGraderIndexRunningCounts()));
        classificationUpdates.put(PackingSessionClassifications.StationIntake.toString(), "" + station.isIntake());
        // Booleans are stored as the text "true" or "false", which toStation reads back with
        // Boolean.parseBoolean.
        classificationUpdates.put(PackingSessionClassifications.StationStatisticsCleared.toString(), "" + station.isCleared());
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStationTarget.toString(), "" + station.getStationTargetKg(packingSession));
        // The bonus values are refreshed from the current packing session on every update, so
        // changes to the bonus structure reach existing stations.
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(), "" + packingSession.getBonusStructure().getPayPerInstructionUnit());
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(), "" + packingSession.getBonusStructure().getTargetReachEKW());
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(), "" + packingSession.getBonusStructure().getNumberOfUnitsOfTargetReachEKW());
        classificationUpdates.put(PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached.toString(), "" + packingSession.getBonusStructure().getPayTheStaffMemberCentsPerEKWThereafter());
        classificationUpdates.put(PackingSessionClassifications.StationNumber.toString(), "" + station.getStationNumber());
        // Without a grader, the stored grader number is the station number plus one, e.g. station
        // 3 stores "4". findStation and toStation use the same numbering.
        classificationUpdates.put(PackingSessionClassifications.StationGraderNumber.toString(), "" + (grader != null ? grader.getGraderNumber() : station.getStationNumber() + 1));

        // Build ArrangementUpdateDTO from station
        ArrangementUpdateDTO dto = new ArrangementUpdateDTO();
        // The update targets the station's own arrangement, whose key was set to the station id at
        // creation.
        dto.setArrangementId(station.getId());

        // Add or update the classifications
        RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
        classificationsEntry.setAddOrUpdate(classificationUpdates);
        // Only add-or-update entries are sent, so classifications not in this map keep their
        // stored values.
        dto.setClassifications(classificationsEntry);

        // Check if the arrangement exists before attempting the update
        ArrangementFindDTO existsCheckDto = new ArrangementFindDTO();
        // This lookup asks for no extra includes; it only decides which branch below runs.
        existsCheckDto.setArrangementId(station.getId());

        // Only a missing arrangement is turned into a null item, which sends the call down the
        // create branch below; a network or server error fails the update.
        return restClients.findArrangement("GraderSystem", existsCheckDto)
                .onFailure(NoResultException.class).recoverWithNull()
                .chain(existsResponse -> {
                    // A response without an arrangement id is treated the same as a missing
                    // arrangement and goes down the create branch.
                    if (existsResponse != null && existsResponse.getArrangementId() != null) {
                        // Arrangement exists — send REST update call
                        log.trace("📤 Sending updateArrangement REST call for station {} with {} classifications",
                                station.getId(), classificationUpdates.size());
                        // The order is classifications first, then a resource lookup, then data
                        // updates. If the classification update fails, no blob is rewritten.
                        return restClients.updateArrangement("GraderSystem", dto)
                                .invoke(response -> log.trace("✅ updateArrangement REST response received for station {}", station.getId()))
                                .chain(response -> {
                                    // Get the arrangement to fetch resource items for data updates
                                    ArrangementFindDTO findDto = new ArrangementFindDTO();
                                    findDto.setArrangementId(station.getId());
                                    // Asking for Resources makes the response carry the
                                    // classification-name-to-item-id map that the data updates
                                    // need.
                                    findDto.setIncludes(List.of(ArrangementDataIncludes.Resources));
                                    log.trace("📤 Finding arrangement resources via REST for station {}", station.getId());
                                    return restClients.findArrangement("GraderSystem", findDto);
                                })
                                .invoke(arrResponse -> log.trace("✅ findArrangement (Resources) response for station {}: {} resource(s)",
                                        station.getId(), arrResponse.getResources() != null ? arrResponse.getResources().size() : 0))
                                .chain(arrResponse -> {
                                    // Only process resource data updates if resources exist on the arrangement
                                    Map<String, String> resources = arrResponse.getResources();
                                    // A null or empty map skips every data update, while a map
                                    // missing only some entries sends those entries down the
                                    // create-and-link path in chainResourceItemDataUpdate.
                                    if (resources != null && !resources.isEmpty()) {
                                        // Chain resource item data updates (scale, barcode, etc.)
                                        Uni<Station<?>> chain = Uni.createFrom().item(station);

                                        // Suppliers defer serialization until their step runs, so
                                        // each blob reflects the station's maps at that moment.
                                        chain = chainResourceItemDataUpdate(chain, resources, PackingSessionClassifications.StationScaleResults.toString(), () -> writeValueAsBytes(station.getScaleResults()), "Scale", station);
                                        chain = chainResourceItemDataUpdate(chain, resources, PackingSessionClassifications.StationIntakeScaleResults.toString(), () -> writeValueAsBytes(station.getIntakeScaleResults()), "Intake Scale", station);
                                        chain = chainResourceItemDataUpdate(chain, resources, PackingSessionClassifications.StationBarcodeResults.toString(), () -> writeValueAsBytes(station.getBarcodeResults()), "Barcode", station);
                                        chain = chainResourceItemDataUpdate(chain, resources, PackingSessionClassifications.StationIntakeBarcodeResults.toString(), () -> writeValueAsBytes(station.getIntakeBarcodeResults()), "Intake Barcode", station);
                                        chain = chainResourceItemDataUpdate(chain, resources, PackingSessionClassifications.StationWasteResults.toString(), () -> writeValueAsBytes(station.getWasteResults()), "Waste", station);

                                        return chain;
                                    } else {
                                        // The classification update has already been applied, so
                                        // only the result blobs are left unsaved in this case.
                                        log.warn("⚠️ No resource items found on arrangement for station {}, skipping data updates", station.getId());
                                        return Uni.createFrom().item(station);
                                    }
                                });
                    } else {
                        // Arrangement does NOT exist — create it via REST instead of updating
                        log.info("ℹ️ Arrangement not found for station {}, creating via REST instead of updating", station.getId());

                        if (line == null) {
                            // The create path needs the line id for the arrangement's type value
                            // and for the child link, so a missing line fails the Uni instead of
                            // creating an unlinked station.
                            return Uni.createFrom().failure(new IllegalArgumentException("A line is required to create the arrangement for station " + station.getId()));
                        }

                        // Ensure the station has an ID
                        if (station.getId() == null) {
                            // A generated id is written onto the caller's station object, so the
                            // caller sees the new key.
                            station.setId(UUID.randomUUID());
                        }

                        // Reuses the creation routine from createStation. With a null grader, both
                        // the type value and the child value fall back to the station number.
                        return createStationArrangementViaRest(line, grader, station, packingSession, station.getId(), system, identityToken)
                                .chain(createdStation -> {
                                    // Link the newly created station as a child of the line arrangement
                                    if (line != null) {
                                        ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                                        linkDto.setArrangementId(line.getId());

                                        RelationshipUpdateEntry childEntry = new RelationshipUpdateEntry();
                                        // Same "<lineId>_<number>" form as the arrangement's type
                                        // value, e.g. line L and grader 2 give "L_2".
                                        String childValue = "" + line.getId() + "_" + (grader != null ? grader.getGraderNumber() : station.getStationNumber());
                                        childEntry.setAddOrUpdate(Map.of(PackingSessionClassifications.PackingSessionStationClassifications.toString(), childValue));
                                        linkDto.setChildArrangements(childEntry);

                                        log.trace("📤 Linking newly created station {} as child of line {} via REST", station.getId(), line.getId());
                                        return restClients.updateArrangement("GraderSystem", linkDto)
                                                .invoke(resp -> log.trace("✅ Station {} linked as child of line {}", station.getId(), line.getId()))
                                                .replaceWith(createdStation);
                                    }
                                    // Emits the newly created station unchanged when no link is
                                    // made.
                                    return Uni.createFrom().item(createdStation);
                                });
                    }
                })
                .onItem().invoke(() -> log.trace("✅ updateStation complete for station {}", station.getId()));
    }

    /**
     * Chains a resource item data update step. If the resource item exists (found via the arrangement),
     * sends an updateResourceItemData REST call. Otherwise, creates a new resource item via REST
     * and links it back to the station arrangement.
     *
     * The station object (in-memory) is used as the data source.
     */
    private Uni<Station<?>> chainResourceItemDataUpdate(Uni<Station<?>> chain, Map<String, String> resources,
                                                         String classificationName, Supplier<byte[]> dataSupplier,
                                                         String label, Station<?> station) {
        // Resources are keyed by classification name, the same names used when the station was
        // created.
        String resourceItemIdStr = resources.get(classificationName);
        // A blank id counts as missing and takes the create branch, just like an absent key.
        if (resourceItemIdStr != null && !resourceItemIdStr.isBlank()) {
            // The step is appended to the incoming chain, so it runs only after every earlier step
            // has emitted.
            return chain.chain(s -> {
                byte[] data = dataSupplier.get();
                ResourceItemUpdateDataDTO updateDataDto = new ResourceItemUpdateDataDTO();
                // A malformed id makes UUID.fromString throw IllegalArgumentException inside the
                // step, which fails the Uni and skips the later steps.
                updateDataDto.setResourceItemId(UUID.fromString(resourceItemIdStr));
                updateDataDto.setData(data);
                log.trace("📤 Sending updateResourceItemData REST call for {} on station {}", label, station.getId());
                return restClients.updateResourceItemData("GraderSystem", updateDataDto)
                        .invoke(response -> log.trace("✅ {} results updated via REST for station {}", label, station.getId()))
                        .replaceWith(station);
            });
        } else {
            // This log is written while the chain is being built, before the create request is
            // sent.
            log.trace("ℹ️ No {} resource item on station {}, creating via REST...", label, station.getId());
            return chain.chain(s -> {
                byte[] data = dataSupplier.get();
                ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
                // The new item gets the same type name and dataValue as the items made in
                // createStationArrangementViaRest, and is also keyed by the station id.
                createDto.setType(classificationName);
                createDto.setDataValue(station.getId().toString());
                createDto.setData(data);
                createDto.setKey(station.getId());

                return restClients.createResourceItem("GraderSystem", createDto)
                        .invoke(created -> log.trace("✅ Created {} resource item {} for station {}", label, created.getResourceItemId(), station.getId()))
                        .chain(created -> {
                            // Link the new resource item to the station arrangement
                            ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                            // The link is a second call. If it fails, the new resource item exists
                            // but the station arrangement does not reference it, so the next
                            // update would create another one.
                            linkDto.setArrangementId(station.getId());
                            RelationshipUpdateEntry resourcesEntry = new RelationshipUpdateEntry();
                            // Adds or replaces only this classification's entry in the
                            // arrangement's resources, leaving the other four untouched.
                            resourcesEntry.setAddOrUpdate(Map.of(classificationName, created.getResourceItemId().toString()));
                            linkDto.setResources(resourcesEntry);

                            log.trace("📤 Linking {} resource item {} to station arrangement {}", label, created.getResourceItemId(), station.getId());
                            return restClients.updateArrangement("GraderSystem", linkDto)
                                    .invoke(resp -> log.trace("✅ {} resource item linked to station {}", label, station.getId()))
                                    .replaceWith(station);
                        });
            });
        }
    }

    @Override
    public Uni<Station<?>> findStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                       SessionLine line, Integer stationNumber, Grader grader,
                                       ISystems<?, ?> system, UUID... identityToken) {
        // line must be non-null, because it is dereferenced here before the Uni is built, so a
        // null line throws at call time instead of failing the Uni.
        log.debug("🔍 Finding station: {} for line: {}", stationNumber, line.getId());

        return Uni.createFrom().deferred(() -> {
            // The packing session comes from the Guice context rather than from the caller, and it
            // is passed on unchanged to toStation.
            Station<?> station = new Station();
            PackingSession<?> packingSession = IGuiceContext.get(PackingSession.class);

            // The station is the line arrangement's child under the value that createStation links
            // it with, its grader numbered one above it; without that child nothing is found.
            return arrangementService.find(session, line.getId())
                    .chain(lineArrangement -> lineArrangement.findChildren(session, PackingSessionClassifications.PackingSessionStationClassifications.toString(),
                            "" + line.getId() + "_" + (grader != null ? grader.getGraderNumber() : stationNumber + 1), system, identityToken))
                    .chain(children -> {
                        // No matching child yields a null item, not a failure, and the log below
                        // reports the station as not found.
                        if (children.isEmpty()) {
                            return Uni.createFrom().<Station<?>>nullItem();
                        }
                        // Only the first matching child is used; its secondary side is the station
                        // arrangement, whose id becomes the station's id.
                        station.setId((UUID) ((IArrangement<?, ?>) children.getFirst().getSecondary()).getId());
                        // The Mutiny session passed in is threaded through, so every load in
                        // toStation happens in the same session.
                        return toStation(session, farmName, farm, packshedName, packingSession, line, stationNumber, station, system, identityToken);
                    })
                    .onItem().invoke(result -> {
                        if (result != null) {
                            log.trace("✅ Found station {} for line: {}", stationNumber, line.getId());
                        } else {
                            log.warn("⚠️ Station {} not found for line: {}", stationNumber, line.getId());
                        }
                    })
                    .onFailure().invoke(error -> log.error("❌ Error finding station {} for line: {}", stationNumber, line.getId(), error));
        });
    }

    /**
     * Finds the station through the packing session arrangement instead of a line: the child filed
     * under the Grader classification whose value is the station number as text.
     */
    @Override
    public Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                                                 UUID packingSessionId, Integer stationNumber, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔍 Finding station with grader number: {}", stationNumber);

        return Uni.createFrom().deferred(() ->
                arrangementService.find(session, packingSessionId)
                        .chain(arrangement ->
                                arrangement.findChildren(session, GraderClassifications.Grader.toString(), "" + stationNumber, system, identityToken)
                                        .map(children -> (IRelationshipValue<?, ?, ?>) children.stream().findFirst().orElseThrow())
                                        .chain(graderArrangement -> {
                                            Station<?> station = new Station();
                                            // Only the id is set; toStation loads the rest of the
                                            // data from the arrangement behind it.
                                            station.setId((UUID) ((IArrangement<?, ?>) graderArrangement.getSecondary()).getId());
                                            // The session is loaded by the same id used above, and
                                            // toStation gets a null line, so the returned station
                                            // carries no line object from here.
                                            return packingSessionService.getSession(session, packingSessionId)
                                                    .chain(packingSession -> toStation(session, farmName, farm, packshedName, packingSession, null, stationNumber, station, system, identityToken));
                                        })
                        )
                        .onItem().invoke(result -> log.trace("✅ Found station with grader number: {}", stationNumber))
                        .onFailure().invoke(error -> log.error("❌ Error finding station with grader number: {}", stationNumber, error))
        );
    }

    /**
     * Loads the arrangement behind a station that carries only its id, then hands it to the
     * arrangement-based overload together with the grader taken from the farm.
     */
    @Override
    public Uni<Station<?>> toStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                     PackingSession packingSession, SessionLine line, Integer stationNumber,
                                     Station<?> gSessionWithArrangement, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Converting to station object for station number: {}", stationNumber);

        return Uni.createFrom().deferred(() -> {
            IPackingSessionService<?> sessionService = IGuiceContext.get(IPackingSessionService.class);
            // A packshed missing from the farm makes getGrader throw NullPointerException inside
            // the deferred supplier, which fails the Uni.
            PackingShed packShed = farm.getPackShed(packshedName);
            // The grader of a station is numbered one above it (Station.getGrader).
            Grader grader = packShed.getGrader(stationNumber + 1);

            // getDb resolves the station's arrangement through the given session; a null
            // arrangement ends the chain with a null item, not a failure.
            return gSessionWithArrangement.getDb(session)
                    .chain(arrangement -> {
                        if (arrangement == null) {
                            log.warn("⚠️ No arrangement found for station number: {}", stationNumber);
                            return Uni.createFrom().nullItem();
                        }
                        // The grader looked up above is passed on; the grader number stored in the
                        // classifications is not used to choose it.
                        return toStation(session, farm, packshedName, packingSession, line, grader, arrangement, system, identityToken);
                    })
                    .onItem().invoke(result -> {
                        if (result != null) {
                            log.trace("✅ Converted to station object for station number: {}", stationNumber);
                        }
                    })
                    .onFailure().invoke(error -> log.error("❌ Error converting to station object for station number: {}", stationNumber, error));
        });
    }

    /**
     * Builds a new Station from an arrangement in two stages: the classification values, then each
     * of the five result blobs loaded one after another from the arrangement's resource items.
     */
    @Override
    public Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String packshedName,
                                     PackingSession packingSession, SessionLine line, Grader grader,
                                     IArrangement<?, ?> arrangement, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Converting arrangement to station object for arrangement: {}", arrangement.getId());

        // Deferred, so the pivot query and every resource load run only on subscription and inside
        // the caller's session.
        return Uni.createFrom().<Station<?>>deferred(() ->
                ((IArrangementQueryBuilder<?, ?>) arrangement.builder(session))
                        .getClassificationsValuePivot(session,
                                PackingSessionClassifications.PackingSessionClassifications.toString(),
                                arrangement.getId().toString(),
                                system, identityToken,
                                new String[]{
                                PackingSessionClassifications.PackingSessionStationStatus.toString(),
                                PackingSessionClassifications.PackingSessionStationCreatedDate.toString(),
                                PackingSessionClassifications.PackingSessionStationTarget.toString(),
                                PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(),
                                PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(),
                                PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(),
                                PackingSessionClassifications.StationNumber.toString(),
                                PackingSessionClassifications.StationGraderNumber.toString(),
                                PackingSessionClassifications.StationIntake.toString(),
                                PackingSessionClassifications.StationRunningTotals.toString(),
                                PackingSessionClassifications.StationRunningCounts.toString(),
                                PackingSessionClassifications.StationStatisticsCleared.toString(),
                                PackingSessionClassifications.StationPackingGroupId.toString(),
                                PackingSessionClassifications.StationLineName.toString()
                                }
                        )
                        .chain(values -> {
                            // A null or empty result emits a null item, and the resource items are
                            // then not read.
                            if (values == null || values.isEmpty()) {
                                log.warn("⚠️ No classification values found for arrangement: {}", arrangement.getId());
                                return Uni.createFrom().nullItem();
                            }

                            Station<?> station = new Station();
                            station.setId((UUID) arrangement.getId());

                            // Only the first row is used, and its columns are read by fixed
                            // position: 3 is parsed as an ISO date-time, 8 as the station number,
                            // 10 as intake, 11 as running totals, 12 as running counts, 13 as
                            // cleared, and 15 as the line name.
                            Object[] row = values.get(0);

                            if (row[3] != null && !Strings.isNullOrEmpty(row[3].toString())) {
                                // Text that does not match ISO date-time throws
                                // DateTimeParseException here, which fails the Uni, unlike the
                                // JSON columns below, whose errors are only logged.
                                station.setCreatedDate(LocalDateTime.parse(row[3].toString(), DateTimeFormatter.ISO_DATE_TIME));
                            }

                            String stationNumberText = row[8] != null ? row[8].toString() : null;
                            if (!Strings.isNullOrEmpty(stationNumberText)) {
                                // Non-numeric text throws NumberFormatException and fails the Uni;
                                // empty text leaves the station number unset.
                                station.setStationNumber(Integer.parseInt(stationNumberText));
                            }

                            String graderNumberText = row[9] != null ? row[9].toString() : null;
                            if (!Strings.isNullOrEmpty(graderNumberText)) {
                                // Value is read but not applied to the station
                            }

                            String runningTotalsJson = row[11] != null ? row[11].toString() : null;
                            if (!Strings.isNullOrEmpty(runningTotalsJson)) {
                                try {
                                    // The shared ObjectMapper comes from the Guice context.
                                    // Invalid JSON is logged and leaves the totals at the Station
                                    // default, and the conversion carries on.
                                    Double[] totals = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                            .readValue(runningTotalsJson, new TypeReference<Double[]>() {
                                            });
                                    station.setGraderIndexRunningTotals(totals);
                                } catch (JsonProcessingException e) {
                                    log.error("❌ Cannot read the running totals for the station", e);
                                }
                            }

                            String runningCountsJson = row[12] != null ? row[12].toString() : null;
                            if (!Strings.isNullOrEmpty(runningCountsJson)) {
                                try {
                                    // Same handling as the running totals: JSON errors are logged
                                    // and the counts stay at their default.
                                    Integer[] counts = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                            .readValue(runningCountsJson, new TypeReference<Integer[]>() {
                                            });
                                    station.setGraderIndexRunningCounts(counts);
                                } catch (JsonProcessingException e) {
                                    log.error("❌ Cannot read the running counts for the station", e);
                                }
                            }

                            String intakeText = row[10] != null ? row[10].toString() : null;
                            if (!Strings.isNullOrEmpty(intakeText)) {
                                // Boolean.parseBoolean gives true only for "true" in any letter
                                // case; any other non-empty text sets false.
                                station.setIntake(Boolean.parseBoolean(intakeText));
                            }

                            String clearedText = row[13] != null ? row[13].toString() : null;
                            if (!Strings.isNullOrEmpty(clearedText)) {
                                // Same parsing as intake, so a column holding "TRUE" counts as
                                // cleared and one holding "yes" does not.
                                station.setCleared(Boolean.parseBoolean(clearedText));
                            }

                            String packingGroupIdText = row[14] != null ? row[14].toString() : null;
                            if (!Strings.isNullOrEmpty(packingGroupIdText)) {
                                // Value is read but not applied to the station
                            }

                            String lineNameText = row[15] != null ? row[15].toString() : null;
                            if (!Strings.isNullOrEmpty(lineNameText)) {
                                // Set only when the column is non-empty, so a station without a
                                // stored line name keeps the Station default.
                                station.setLineName(lineNameText);
                            }

                            // Now load extra resource items sequentially
                            return arrangement.findResourceItem(session, PackingSessionClassifications.StationScaleResults.toString(), null, system, true, true, identityToken)
                                    .chain(scaleRelationship -> session.fetch((IResourceItem<?, ?>) scaleRelationship.getSecondary()))
                                    .chain(riScale ->
                                            riScale.getData(session, new UUID[0])
                                                    .map(scaleData -> {
                                                        try {
                                                            // Null or empty data leaves the map at its default.
                                                            // An IOException is logged and the station is still
                                                            // emitted, so one unreadable blob does not stop the
                                                            // others from loading.
                                                            if (scaleData != null && scaleData.length > 0) {
                                                                station.setScaleResults(
                                                                        IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                .readValue(scaleData, new TypeReference<Map<UUID, ScaleTotalsType>>() {
                                                                                })
                                                                );
                                                            }
                                                        } catch (IOException e) {
                                                            log.error("❌ Unable to read scale results data", e);
                                                        }
                                                        // Emits the captured station; the following steps
                                                        // ignore their input and write into that same
                                                        // object.
                                                        return station;
                                                    })
                                    )
                                    .chain(s -> arrangement.findResourceItem(session, PackingSessionClassifications.StationBarcodeResults.toString(), null, system, true, true, identityToken)
                                            .chain(barcodeRelationship -> session.fetch((IResourceItem<?, ?>) barcodeRelationship.getSecondary()))
                                            .chain(riBarcode ->
                                                    riBarcode.getData(session, new UUID[0])
                                                            .map(barcodeData -> {
                                                                try {
                                                                    if (barcodeData != null && barcodeData.length > 0) {
                                                                        // Barcode data is read as a map of UUID to
                                                                        // BarcodeTotalsType, while the scale blob above uses
                                                                        // ScaleTotalsType.
                                                                        station.setBarcodeResults(
                                                                                IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                        .readValue(barcodeData, new TypeReference<Map<UUID, BarcodeTotalsType>>() {
                                                                                        })
                                                                        );
                                                                    }
                                                                } catch (IOException e) {
                                                                    log.error("❌ Unable to read barcode results data", e);
                                                                }
                                                                return station;
                                                            })
                                            )
                                    )
                                    .chain(s -> arrangement.findResourceItem(session, PackingSessionClassifications.StationIntakeScaleResults.toString(), null, system, true, true, identityToken)
                                            .chain(intakeScaleRel -> session.fetch((IResourceItem<?, ?>) intakeScaleRel.getSecondary()))
                                            .chain(ri -> ri.getData(session, new UUID[0])
                                                    .map(data -> {
                                                        try {
                                                            if (data != null && data.length > 0) {
                                                                // Intake scale results use the same map type as the
                                                                // scale results but come from their own resource
                                                                // item.
                                                                station.setIntakeScaleResults(
                                                                        IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                .readValue(data, new TypeReference<Map<UUID, ScaleTotalsType>>() {
                                                                                })
                                                                );
                                                            }
                                                        } catch (IOException e) {
                                                            log.error("❌ Unable to read intake scale results data", e);
                                                        }
                                                        return station;
                                                    })
                                            )
                                    )
                                    .chain(s -> arrangement.findResourceItem(session, PackingSessionClassifications.StationIntakeBarcodeResults.toString(), null, system, true, true, identityToken)
                                            .chain(intakeBarcodeRel -> session.fetch((IResourceItem<?, ?>) intakeBarcodeRel.getSecondary()))
                                            .chain(ri -> ri.getData(session, new UUID[0])
                                                    .map(data -> {
                                                        try {
                                                            if (data != null && data.length > 0) {
                                                                // Intake barcode results use the same map type as
                                                                // the barcode results and the same error handling.
                                                                station.setIntakeBarcodeResults(
                                                                        IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                .readValue(data, new TypeReference<Map<UUID, BarcodeTotalsType>>() {
                                                                                })
                                                                );
                                                            }
                                                        } catch (IOException e) {
                                                            log.error("❌ Unable to read intake barcode results data", e);
                                                        }
                                                        return station;
                                                    })
                                            )
                                    )
                                    .chain(s -> arrangement.findResourceItem(session, PackingSessionClassifications.StationWasteResults.toString(), null, system, true, true, identityToken)
                                            .chain(wasteRelationship -> session.fetch((IResourceItem<?, ?>) wasteRelationship.getSecondary()))
                                            .chain(riWaste ->
                                                    riWaste.getData(session, new UUID[0])
                                                            .map(wasteData -> {
                                                                try {
                                                                    if (wasteData != null && wasteData.length > 0) {
                                                                        // Waste results are read as a map of UUID to
                                                                        // WasteTotalsType.
                                                                        station.setWasteResults(
                                                                                IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                        .readValue(wasteData, new TypeReference<Map<UUID, WasteTotalsType>>() {
                                                                                        })
                                                                        );
                                                                    }
                                                                } catch (IOException e) {
                                                                    log.error("❌ Unable to read waste results data", e);
                                                                }
                                                                return station;
                                                            })
                                            )
                                    )
                                    .map(s -> {
                                        // The grader is set last, from the parameter, and it may
                                        // be null when the caller passes none.
                                        station.setGrader(grader);
                                        return station;
                                    });
                        }))
                .onItem().invoke(result -> {
                    // A null result, from missing classification values, is not logged as a
                    // success here.
                    if (result != null) {
                        log.trace("✅ Successfully converted arrangement to station object: {}", arrangement.getId());
                    }
                })
                .onFailure().invoke(error -> log.error("❌ Error converting arrangement to station object: {}", arrangement.getId(), error));
    }
}
