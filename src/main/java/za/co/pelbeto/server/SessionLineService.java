/*
 * Records grader measurements and packing-session lines in ActivityMaster through REST calls, and
 * counts stored measurements with a native SQL query. addMeasurementUnitToStation turns a
 * measurement into a UnitWeighed event, either new or added to an originating event, whose
 * classifications include the session id. It then stores the serialized measurement as a resource
 * item keyed by that event. countMeasurementEventsForSession later counts those events by matching
 * the same session-id text within a time window. createSessionLine and updateSessionLine keep one
 * arrangement per line that wraps five resource items holding the line's serialized results, and
 * every REST call names the system GraderSystem.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.rest.EventActionRequest;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;

import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.GraderEventTypes;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.ISessionLineService;

/**
 * Guice builds one instance per injector, but the duplicate-id map below is static, so every
 * instance in the JVM shares the same record of recent measurement ids.
 */
@Singleton
public class SessionLineService implements ISessionLineService<SessionLineService>, IUWESystem
{
    private static final Logger log = LogManager.getLogger(SessionLineService.class);

    /**
     * Guice injects this field, so it stays null on an instance created with new instead of
     * obtained from the injector, and every REST call below would then fail.
     */
    @Inject
    private RestClients restClients;

    /**
     * Counts distinct events that carry the UnitWeighed type and the session's id as their
     * MeasurementUnitSessionId, and were created in the half-open window [fromDate, toDate). An
     * event that is at fromDate is counted, and one at exactly toDate is not. DISTINCT keeps an
     * event from being counted more than once when the type join yields several rows for it.
     */
    private static final String COUNT_MEASUREMENT_EVENTS_SQL = """
            SELECT COUNT(DISTINCT e.eventid)
            FROM event.event e
            JOIN event.eventxeventtype exet ON e.eventid = exet.eventid
            JOIN event.eventtype et ON et.eventtypeid = exet.eventtypeid
            JOIN event.eventxclassification xc ON e.eventid = xc.eventid
            JOIN classification.classification c ON c.classificationid = xc.classificationid
            WHERE et.eventtypedesc IN ('UnitWeighed')
              AND c.classificationdesc = 'MeasurementUnitSessionId'
              AND xc.value = :sessionId
              AND e.warehousecreatedtimestamp >= :fromDate
              AND e.warehousecreatedtimestamp < :toDate
            """;

    // Bounded (50 entries) record of recently processed measurement ids, used to discard duplicates
    private static final java.util.Map<UUID, Boolean> processedMeasurementIds = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<UUID, Boolean>(50, 0.75f, true)
            {
                // LinkedHashMap calls this after each put, and returning true drops the eldest
                // entry. Access order is on, but only put, containsKey and remove are used, and
                // containsKey does not count as an access, so the order is in effect by last put.
                // Example: after 51 distinct ids are put, the first one is dropped, and a repeat
                // of it is accepted again.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<UUID, Boolean> eldest)
                {
                    // The check runs after the new entry is already inserted, hence greater-than:
                    // the 51st entry triggers exactly one removal, back to 50.
                    return size() > 50;
                }
            }
    );


    /**
     * Resolves to the number of matching events, and resolves to 0 rather than failing on every
     * error path: a null sessionId, a null or non-numeric result, a failed query and an exception
     * thrown while building the query all yield 0. Callers therefore cannot tell an empty window
     * from a failure, except through the warning in the log.
     */
    public Uni<Long> countMeasurementEventsForSession(
            Mutiny.Session session,
            UUID sessionId,
            OffsetDateTime windowStart,
            OffsetDateTime windowEnd,
            ISystems<?,?> system,
            UUID... identityToken)
    {
        // The try covers exceptions thrown synchronously while the query is being built, before
        // any Uni exists. Failures that happen later, inside the returned Uni, are handled by
        // recoverWithItem instead.
        try
        {
            // With no session id there is no value to bind to the sessionId parameter, so the
            // query is skipped and 0 is returned at once.
            if (sessionId == null)
            {
                return Uni.createFrom()
                        .item(0L);
            }

            log.debug("\uD83E\uDDEE Counting measurement events for session {} between {} and {}",
                      sessionId, windowStart, windowEnd);

            // The session id is matched as the text that addMeasurementUnitToStation stores.
            return session.createNativeQuery(COUNT_MEASUREMENT_EVENTS_SQL)
                          .setParameter("sessionId", sessionId.toString())
                          .setParameter("fromDate", windowStart)
                          .setParameter("toDate", windowEnd)
                          .getSingleResult()
                          .map(result ->
                               {
                                   // A null result or any value that is not a Number falls through
                                   // to 0. A Number of any width is narrowed with longValue.
                                   if (result instanceof Number number)
                                   {
                                       var count = number.longValue();
                                       log.debug("\uD83D\uDCCA Found {} measurement events for session {} in window",
                                                 count, sessionId);
                                       return count;
                                   }
                                   return 0L;
                               })
                          .onFailure()
                          .recoverWithItem(failure ->
                                           {
                                               // Recovery turns a failed query into a count of 0,
                                               // so this warning is the only trace of the failure.
                                               log.warn("⚠️ Failed to count measurement events for {} - {}",
                                                        sessionId, failure.toString());
                                               return 0L;
                                           });
        }
        catch (Throwable t)
        {
            log.warn("⚠️ Failed to count measurement events for {} - {}", sessionId, t.toString());
            return Uni.createFrom()
                    .item(0L);
        }
    }


    /**
     * Checks the measurement id against the duplicate map and looks up the pack instruction name
     * and unit weight from the session's stations. It then builds the classification map, writes
     * or extends a UnitWeighed event, and creates a resource item that holds the serialized
     * measurement, keyed by the event id. The result is the same station object that was passed
     * in. measurementUnit is changed along the way: it gets a random id if it had none, and later
     * the event id.
     */
    @Override
    public Uni<Station<?>> addMeasurementUnitToStation(Farm<?> farm, PackingSession<?> packingSession,
                                                            Station<?> station,
                                                            PackingMeasurementUnit measurementUnit,
                                                            ISystems<?,?> system, UUID... identityToken)
    {

        log.trace("📋 Adding measurement unit event to station: {}", station.getStationNumber());

        // A measurement without an id gets a fresh random one, so it can never match the duplicate
        // map and is always accepted.
        if (measurementUnit.getId() == null)
        {
            measurementUnit.setId(UUID.randomUUID());
        }

        // A repeat of any of the last 50 recorded ids fails at once with
        // DuplicateMeasurementException, without any REST call, and the id stays recorded.
        if (processedMeasurementIds.containsKey(measurementUnit.getId()))
        {
            log.trace("⚠️ Discarding duplicate measurement ID (in-memory): {}", measurementUnit.getId());
            return Uni.createFrom()
                    .failure(new DuplicateMeasurementException("Duplicate measurement ID: " + measurementUnit.getId()));
        }

        // The id is recorded before any REST call. If the call later fails, the id is removed from
        // the record again, so a retry with the same id is accepted.
        UUID measurementId = measurementUnit.getId();
        processedMeasurementIds.put(measurementId, Boolean.TRUE);
        log.trace("Measurement ID - " + measurementUnit.getId());

        // These defaults apply when no pack instruction matches: an empty name and a weight of
        // 0.0, which are still written as classifications.
        String piName = "";
        double unitWeight = 0.0;
        // Waste measurements skip the lookup entirely. Their name is the literal Waste and their
        // unit weight stays 0.0.
        if (measurementUnit.isWaste())
        {
            piName = "Waste";
        }
        else if (packingSession.getLines() != null)
        {
            // The lookup scans every line of the session for stations whose number equals the
            // measurement's station number; the station argument is not used here. These outer
            // loops never break, so if several stations match, the last one that yields an
            // instruction sets piName and unitWeight.
            for (SessionLine line : packingSession.getLines())
            {
                if (line.getStations() != null)
                {
                    for (Station<?> s : line.getStations())
                    {
                        if (Objects.equals(s.getStationNumber(), measurementUnit.getStationNumber()))
                        {
                            // found belongs to the current station and only tracks the block
                            // search. It decides whether the station's own pack instruction group
                            // is tried afterwards.
                            boolean found = false;
                            if (s.getBlockGroup() != null)
                            {
                                // Blocks are searched in order 1 to 5, and within each block its
                                // groups and their mapped instructions in list order. The first
                                // instruction whose file number equals the measurement's wins.
                                // Null blocks, groups and instructions, and empty lists, are
                                // skipped.
                                za.co.pelbeto.client.packinstruction.Block[] blocks = {
                                        s.getBlockGroup()
                                                .getBlock1(), s.getBlockGroup()
                                        .getBlock2(), s.getBlockGroup()
                                        .getBlock3(), s.getBlockGroup()
                                        .getBlock4(), s.getBlockGroup()
                                        .getBlock5()
                                };
                                for (za.co.pelbeto.client.packinstruction.Block b : blocks)
                                {
                                    if (b == null || b.getGroups() == null || b.getGroups()
                                            .isEmpty())
                                    {
                                        continue;
                                    }
                                    for (PackInstructionGroup pig : b.getGroups())
                                    {
                                        if (pig == null)
                                        {
                                            continue;
                                        }
                                        List<PackInstruction> instructions = pig.getMappedInstructions();
                                        if (instructions == null || instructions.isEmpty())
                                        {
                                            continue;
                                        }
                                        for (PackInstruction pi : instructions)
                                        {
                                            if (pi == null)
                                            {
                                                continue;
                                            }
                                            // Objects.equals treats two nulls as equal, so a
                                            // measurement with no file number matches the first
                                            // instruction that also has none.
                                            if (Objects.equals(pi.getFileNumber(),
                                                               measurementUnit.getPackInstructionFileNumber()))
                                            {
                                                piName = pi.getName();
                                                unitWeight = pi.getUnitWeight();
                                                found = true;
                                                break;
                                            }
                                        }
                                        // These breaks carry a match out of the group and block
                                        // loops, because the earlier break only leaves the
                                        // innermost instruction loop.
                                        if (found) break;
                                    }
                                    if (found) break;
                                }
                            }
                            // Fallback: the station's directly assigned pack instruction group is
                            // searched only when no block instruction matched, again taking the
                            // first file-number match.
                            if (!found && s.getPackInstructionGroup() != null)
                            {
                                List<PackInstruction> instructions = s.getPackInstructionGroup()
                                        .getMappedInstructions();
                                if (instructions != null)
                                {
                                    for (PackInstruction pi : instructions)
                                    {
                                        if (Objects.equals(pi.getFileNumber(),
                                                           measurementUnit.getPackInstructionFileNumber()))
                                        {
                                            piName = pi.getName();
                                            unitWeight = pi.getUnitWeight();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A station without a line name is recorded with an empty EventSessionLine value.
        String lineName = station.getLineName() != null ? station.getLineName() : "";

        // Values are built by string concatenation, so a null field becomes the text null, and
        // numbers and booleans take their toString form. LinkedHashMap keeps the entries in this
        // insertion order.
        java.util.Map<String, String> classifications = new java.util.LinkedHashMap<>();
        classifications.put(PackingSessionClassifications.MeasurementUnitGeneratedByString.toString(),
                            "" + measurementUnit.getGeneratedByString());
        // MeasurementUnit is written only as a marker, with an empty value.
        classifications.put(PackingSessionClassifications.MeasurementUnit.toString(), "");
        // ISO_DATE_TIME renders the created date together with its time, plus its offset or zone
        // when the value carries one.
        classifications.put(PackingSessionClassifications.MeasurementUnitCreatedDate.toString(),
                            "" + DateTimeFormatter.ISO_DATE_TIME.format(measurementUnit.getCreatedDate()));
        classifications.put(PackingSessionClassifications.MeasurementUnitIsBarcode.toString(), "" + measurementUnit.isBarcode());
        classifications.put(PackingSessionClassifications.MeasurementUnitIsWaste.toString(), "" + measurementUnit.isWaste());
        // countMeasurementEventsForSession filters on this value. For a non-null id, concatenation
        // gives the same text as UUID.toString, so the two match; a null session id is stored as
        // the text null.
        classifications.put(PackingSessionClassifications.MeasurementUnitSessionId.toString(), "" + packingSession.getId());
        classifications.put(PackingSessionClassifications.MeasurementUnitStationId.toString(), "" + measurementUnit.getStationNumber());
        classifications.put(PackingSessionClassifications.MeasurementUnitPackInstructionId.toString(),
                            "" + measurementUnit.getPackInstructionFileNumber());
        classifications.put(PackingSessionClassifications.MeasurementUnitKgs.toString(), "" + measurementUnit.getKgs());
        classifications.put(PackingSessionClassifications.MeasurementUnitRunningKgs.toString(), "" + measurementUnit.getRunningKgs());
        classifications.put(PackingSessionClassifications.MeasurementUnitCount.toString(), "" + measurementUnit.getCount());
        classifications.put(PackingSessionClassifications.MeasurementUnitRunningCount.toString(), "" + measurementUnit.getRunningCount());
        classifications.put(PackingSessionClassifications.EventSessionLine.toString(), lineName);
        classifications.put(PackingSessionClassifications.EventPackInstructionName.toString(), piName);
        classifications.put(PackingSessionClassifications.MeasurementUnitPackInstructionUnitWeight.toString(), "" + unitWeight);

        // Waste takes precedence over barcode, and a measurement that is neither is labelled
        // Scale.
        String measurementKind = measurementUnit.isWaste()
                ? "Waste"
                : (measurementUnit.isBarcode() ? "Barcode" : "Scale");
        // Example: a scale measurement on station 3 with 12.5 kg, count 10 and instruction name A
        // gives "Scale unit weighed on station 3: 12.5kg, count 10 (A)". A blank name drops the
        // bracketed part. The text becomes the event action summary on the resource item.
        String measurementSummary = measurementKind + " unit weighed on station " + station.getStationNumber()
                + ": " + measurementUnit.getKgs() + "kg, count " + measurementUnit.getCount()
                + (piName.isBlank() ? "" : " (" + piName + ")");

        // If the measurement carries an originatingEventId, reuse that event by adding the
        // UnitWeighed type instead of creating a separate event.
        UUID originatingEventId = measurementUnit.getOriginatingEventId();

        Uni<EventDTO> eventUni;
        // The update branch adds the UnitWeighed type and all classifications to the existing
        // event through addOrUpdate entries, so the count query finds that event as well.
        if (originatingEventId != null)
        {
            EventUpdateDTO updateDto = new EventUpdateDTO();
            updateDto.setEventId(originatingEventId);

            RelationshipUpdateEntry typesEntry = new RelationshipUpdateEntry();
            java.util.Map<String, String> typeUpdates = new java.util.LinkedHashMap<>();
            // The type value is empty. Only the type name matters to the count query, which
            // filters on eventtypedesc.
            typeUpdates.put(GraderEventTypes.UnitWeighed.toString(), "");
            typesEntry.setAddOrUpdate(typeUpdates);
            updateDto.setTypes(typesEntry);

            RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
            classificationsEntry.setAddOrUpdate(classifications);
            updateDto.setClassifications(classificationsEntry);

            log.trace("📤 Reusing originating event {} — adding UnitWeighed type via updateEvent for station {}",
                    originatingEventId, station.getStationNumber());
            eventUni = restClients.updateEvent("GraderSystem", updateDto);
        }
        else
        {
            // Without an originating event, a new event is created with the UnitWeighed type and
            // the same classifications.
            EventCreateDTO eventDto = new EventCreateDTO();
            java.util.Map<String, String> types = new java.util.LinkedHashMap<>();
            types.put(GraderEventTypes.UnitWeighed.toString(), "");
            eventDto.setTypes(types);
            eventDto.setClassifications(classifications);

            log.trace("📤 Sending createEvent REST call for measurement {} on station {}",
                    measurementUnit.getId(), station.getStationNumber());
            eventUni = restClients.createEvent("GraderSystem", eventDto);
        }
        // The steps run in this order: the event call, the id rewrite, resource item creation,
        // then mapping the result back to the station. A failure at any step skips the steps after
        // it.
        return eventUni
                .invoke(response -> {
                    // The event id from the response is preferred; if the response or its id is
                    // null, the originating event id is used. On the create branch with no id in
                    // the response, resolvedEventId stays null and the measurement keeps its
                    // earlier id.
                    UUID resolvedEventId = (response != null && response.getEventId() != null)
                            ? response.getEventId()
                            : originatingEventId;
                    if (resolvedEventId != null) {
                        // The measurement id is replaced by the event id before the next step
                        // serializes the measurement, so the stored bytes carry the event id. The
                        // duplicate map still holds the original id, captured in measurementId.
                        measurementUnit.setId(resolvedEventId);
                    }
                    log.trace("✅ event REST response for measurement: eventId={}", resolvedEventId);
                })
                .chain(eventResponse -> {
                    // The same resolution is repeated here because invoke passes the response
                    // through unchanged rather than the resolved id.
                    UUID eventId = (eventResponse != null && eventResponse.getEventId() != null)
                            ? eventResponse.getEventId()
                            : originatingEventId;
                    // The resource item uses the event id as its key and is tied to the same event
                    // through EventActionRequest, which also carries the summary built above.
                    ResourceItemCreateDTO riDto = new ResourceItemCreateDTO();
                    riDto.setType(PackingSessionClassifications.MeasurementUnit.toString());
                    riDto.setKey(eventId);
                    riDto.setDataValue(PackingSessionClassifications.MeasurementUnit.toString());
                    // Serialization happens in this step, after the invoke above, so the bytes
                    // include the rewritten id.
                    riDto.setData(writeValueAsBytes(measurementUnit));
                    riDto.setEvent(new EventActionRequest().setEventId(eventId).setSummary(measurementSummary));
                    log.trace("📤 Creating measurement resource item via REST for station {} (associated with event {})",
                            station.getStationNumber(), eventId);
                    return restClients.createResourceItem("GraderSystem", riDto);
                })
                .onItem()
                .invoke(createdResourceItem -> log.trace("✅ Added measurement unit event to station: {}",
                                                  station.getStationNumber()))
                .onFailure()
                .invoke(error -> {
                    // Removing the recorded id lets a retry of the same measurement pass the
                    // duplicate check. measurementId is used because measurementUnit's own id may
                    // already have been replaced by the event id. invoke only observes the
                    // failure, which still reaches the caller.
                    processedMeasurementIds.remove(measurementId);
                    log.error("❌ Error adding measurement unit event to station: {}", station.getStationNumber(),
                                           error);
                })
                .map(ri -> station);
    }

    /**
     * Create a session line with all associated resource items.
     * Creates 5 resource items (Scale Results, Waste Results, Intake Scale Results,
     * Barcode Results, Intake Barcode Results) and then an arrangement wrapping them.
     * All CRUD operations go through ActivityMaster REST endpoints.
     */
    @Override
    public Uni<SessionLine> createSessionLine(String farmName, Farm<?> farm,
                                              String packshedName, PackingShed<?> packingShed,
                                              String lineName, PackingSession<?> packingSession,
                                              SessionLine line, ISystems<?,?> system, UUID... identityToken)
    {
        log.debug("📋 Creating session line: {} for farm: {}, packshed: {}", lineName, farmName, packshedName);
        // An id already on the line is kept; otherwise a random one is assigned and written back,
        // so the caller's object, the resource items and the arrangement all share it.
        var lineId = line.getId() != null ? line.getId() : UUID.randomUUID();
        line.setId(lineId);
        var lineIdStr = lineId.toString();

        // Create all 5 resource items via REST
        ResourceItemCreateDTO scaleDto = new ResourceItemCreateDTO();
        scaleDto.setType(PackingSessionClassifications.PackingSessionLineScaleResults.toString());
        // Each resource item's data value is the line id text, which ties the item back to its
        // line; its data is that line's serialized results of the matching kind.
        scaleDto.setDataValue(lineIdStr);
        scaleDto.setData(writeValueAsBytes(line.getScaleResults()));

        ResourceItemCreateDTO intakeScaleDto = new ResourceItemCreateDTO();
        intakeScaleDto.setType(PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString());
        intakeScaleDto.setDataValue(lineIdStr);
        intakeScaleDto.setData(writeValueAsBytes(line.getIntakeScaleResults()));

        ResourceItemCreateDTO barcodeDto = new ResourceItemCreateDTO();
        barcodeDto.setType(PackingSessionClassifications.PackingSessionLineBarcodeResults.toString());
        barcodeDto.setDataValue(lineIdStr);
        barcodeDto.setData(writeValueAsBytes(line.getBarcodeResults()));

        ResourceItemCreateDTO intakeBarcodeDto = new ResourceItemCreateDTO();
        intakeBarcodeDto.setType(PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString());
        intakeBarcodeDto.setDataValue(lineIdStr);
        intakeBarcodeDto.setData(writeValueAsBytes(line.getIntakeBarcodeResults()));

        ResourceItemCreateDTO wasteDto = new ResourceItemCreateDTO();
        wasteDto.setType(PackingSessionClassifications.PackingSessionLineWasteResults.toString());
        wasteDto.setDataValue(lineIdStr);
        wasteDto.setData(writeValueAsBytes(line.getWasteResults()));

        log.trace("📤 Creating 5 resource items via REST for line {}", lineId);
        // The five Unis are combined below with nested chain, so each is subscribed only after the
        // previous one yields its item. All five results stay in scope for building the
        // arrangement.
        var scaleRi = restClients.createResourceItem("GraderSystem", scaleDto);
        var intakeScaleRi = restClients.createResourceItem("GraderSystem", intakeScaleDto);
        var barcodeRi = restClients.createResourceItem("GraderSystem", barcodeDto);
        var intakeBarcodeRi = restClients.createResourceItem("GraderSystem", intakeBarcodeDto);
        var wasteRi = restClients.createResourceItem("GraderSystem", wasteDto);

        return scaleRi
                .chain(scale -> intakeScaleRi
                        .chain(intakeScale -> barcodeRi
                                .chain(barcode -> intakeBarcodeRi
                                        .chain(intakeBarcode -> wasteRi
                                                .chain(waste -> {
                                                    // This arrangement carries only the line name as a
                                                    // classification. Unlike the create branch of
                                                    // updateSessionLine, it records no status and does
                                                    // not link the line under the session arrangement.
                                                    var classifications = new java.util.LinkedHashMap<String, String>();
                                                    classifications.put(PackingSessionClassifications.PackingSessionLineName.toString(), lineName);

                                                    // Resources map each result kind's classification
                                                    // name to its new resource item id.
                                                    // updateSessionLine reads this map back to find
                                                    // which item to update for each kind.
                                                    var resources = new java.util.LinkedHashMap<String, String>();
                                                    resources.put(PackingSessionClassifications.PackingSessionLineScaleResults.toString(),
                                                            scale.getResourceItemId().toString());
                                                    resources.put(PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString(),
                                                            intakeScale.getResourceItemId().toString());
                                                    resources.put(PackingSessionClassifications.PackingSessionLineBarcodeResults.toString(),
                                                            barcode.getResourceItemId().toString());
                                                    resources.put(PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString(),
                                                            intakeBarcode.getResourceItemId().toString());
                                                    resources.put(PackingSessionClassifications.PackingSessionLineWasteResults.toString(),
                                                            waste.getResourceItemId().toString());

                                                    ArrangementCreateDTO arrangementDto = new ArrangementCreateDTO();
                                                    // The arrangement key is the line id, and
                                                    // updateSessionLine looks the arrangement up by that
                                                    // same id.
                                                    arrangementDto.setKey(line.getId());
                                                    arrangementDto.setType(GraderArrangementTypes.PackingSessionLine.toString());
                                                    arrangementDto.setClassification(DefaultClassifications.NoClassification.classificationValue());
                                                    arrangementDto.setTypeValue(lineName);
                                                    arrangementDto.setClassifications(classifications);
                                                    arrangementDto.setResources(resources);

                                                    log.trace("📤 Sending createArrangement REST call for line {}", lineId);
                                                    // The created arrangement response is only logged;
                                                    // the method resolves to the same line object it was
                                                    // given.
                                                    return restClients.createArrangement("GraderSystem", arrangementDto)
                                                            .invoke(response -> log.trace(
                                                                    "✅ createArrangement REST response for line {}: arrangementId={}",
                                                                    lineId, response != null ? response.getArrangementId() : null))
                                                            .map(response -> line);
                                                })))));
    }

    /**
     * Update an existing session line's arrangement, classifications, and resource items.
     * If the arrangement doesn't exist yet, creates it instead.
     */
    @Override
    public Uni<SessionLine> updateSessionLine(String farmName, Farm<?> farm,
                                              String packshedName, PackingShed<?> packingShed,
                                              String lineName, PackingSession<?> packingSession,
                                              SessionLine line, ISystems<?,?> system, UUID... identityToken)
    {
        log.trace("🔄 updateSessionLine started for line: {} (farm: {})", lineName, farmName);

        // Ensure the line name is set
        line.setName(lineName);

        // Update classifications
        java.util.Map<String, String> classificationUpdates = new java.util.LinkedHashMap<>();
        // The name is always sent. The status is sent only when it is set, so a null status adds
        // no status entry.
        classificationUpdates.put(PackingSessionClassifications.PackingSessionLineName.toString(), lineName);
        if (line.getStatus() != null) {
            classificationUpdates.put(PackingSessionClassifications.PackingSessionLineStatus.toString(), line.getStatus().toString());
        }

        // This update DTO is built here but sent only on the path where the arrangement already
        // exists.
        ArrangementUpdateDTO dto = new ArrangementUpdateDTO();
        dto.setArrangementId(line.getId());
        RelationshipUpdateEntry classificationsEntry = new RelationshipUpdateEntry();
        classificationsEntry.setAddOrUpdate(classificationUpdates);
        dto.setClassifications(classificationsEntry);

        log.trace("📤 Checking if arrangement exists for line {} before update", line.getId());
        ArrangementFindDTO existsCheckDto = new ArrangementFindDTO();
        existsCheckDto.setArrangementId(line.getId());
        // Only "not found" is turned into null and leads into the create path; any other failure
        // fails the update.
        return restClients.findArrangement("GraderSystem", existsCheckDto)
                .onFailure(NoResultException.class).recoverWithNull()
                .chain(existsResponse -> {
                    // A null response, or one without an arrangement id, is handled the same as
                    // not found.
                    if (existsResponse == null || existsResponse.getArrangementId() == null) {
                        // Arrangement doesn't exist — create it
                        log.info("ℹ️ Arrangement not found for line {}, creating via REST instead of updating", line.getId());
                        // A missing line id is generated here so the new resource items and the
                        // arrangement have a key to share.
                        if (line.getId() == null) {
                            line.setId(UUID.randomUUID());
                        }

                        var lineIdStr = line.getId().toString();

                        ResourceItemCreateDTO scaleDto = new ResourceItemCreateDTO();
                        scaleDto.setType(PackingSessionClassifications.PackingSessionLineScaleResults.toString());
                        scaleDto.setDataValue(lineIdStr);
                        scaleDto.setData(writeValueAsBytes(line.getScaleResults()));

                        ResourceItemCreateDTO intakeScaleDto = new ResourceItemCreateDTO();
                        intakeScaleDto.setType(PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString());
                        intakeScaleDto.setDataValue(lineIdStr);
                        intakeScaleDto.setData(writeValueAsBytes(line.getIntakeScaleResults()));

                        ResourceItemCreateDTO barcodeDto = new ResourceItemCreateDTO();
                        barcodeDto.setType(PackingSessionClassifications.PackingSessionLineBarcodeResults.toString());
                        barcodeDto.setDataValue(lineIdStr);
                        barcodeDto.setData(writeValueAsBytes(line.getBarcodeResults()));

                        ResourceItemCreateDTO intakeBarcodeDto = new ResourceItemCreateDTO();
                        intakeBarcodeDto.setType(PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString());
                        intakeBarcodeDto.setDataValue(lineIdStr);
                        intakeBarcodeDto.setData(writeValueAsBytes(line.getIntakeBarcodeResults()));

                        ResourceItemCreateDTO wasteDto = new ResourceItemCreateDTO();
                        wasteDto.setType(PackingSessionClassifications.PackingSessionLineWasteResults.toString());
                        wasteDto.setDataValue(lineIdStr);
                        wasteDto.setData(writeValueAsBytes(line.getWasteResults()));

                        log.trace("📤 Creating 5 resource items via REST for missing line arrangement {}", line.getId());
                        // The five resource items are created one after another through the nested
                        // chain below, in the same way as in createSessionLine.
                        var scaleRi = restClients.createResourceItem("GraderSystem", scaleDto);
                        var intakeScaleRi = restClients.createResourceItem("GraderSystem", intakeScaleDto);
                        var barcodeRi = restClients.createResourceItem("GraderSystem", barcodeDto);
                        var intakeBarcodeRi = restClients.createResourceItem("GraderSystem", intakeBarcodeDto);
                        var wasteRi = restClients.createResourceItem("GraderSystem", wasteDto);

                        return scaleRi
                                .chain(scale -> intakeScaleRi
                                        .chain(intakeScale -> barcodeRi
                                                .chain(barcode -> intakeBarcodeRi
                                                        .chain(intakeBarcode -> wasteRi
                                                                .chain(waste -> {
                                                                    var createClassifications = new java.util.LinkedHashMap<String, String>();
                                                                    createClassifications.put(PackingSessionClassifications.PackingSessionLineName.toString(), lineName);
                                                                    // Unlike createSessionLine, this create path also
                                                                    // records the status when one is set.
                                                                    if (line.getStatus() != null) {
                                                                        createClassifications.put(PackingSessionClassifications.PackingSessionLineStatus.toString(),
                                                                                line.getStatus().toString());
                                                                    }

                                                                    var createResources = new java.util.LinkedHashMap<String, String>();
                                                                    createResources.put(PackingSessionClassifications.PackingSessionLineScaleResults.toString(),
                                                                            scale.getResourceItemId().toString());
                                                                    createResources.put(PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString(),
                                                                            intakeScale.getResourceItemId().toString());
                                                                    createResources.put(PackingSessionClassifications.PackingSessionLineBarcodeResults.toString(),
                                                                            barcode.getResourceItemId().toString());
                                                                    createResources.put(PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString(),
                                                                            intakeBarcode.getResourceItemId().toString());
                                                                    createResources.put(PackingSessionClassifications.PackingSessionLineWasteResults.toString(),
                                                                            waste.getResourceItemId().toString());

                                                                    ArrangementCreateDTO createDto = new ArrangementCreateDTO();
                                                                    createDto.setKey(line.getId());
                                                                    createDto.setType(GraderArrangementTypes.PackingSessionLine.toString());
                                                                    createDto.setClassification(DefaultClassifications.NoClassification.classificationValue());
                                                                    createDto.setTypeValue(lineName);
                                                                    createDto.setClassifications(createClassifications);
                                                                    createDto.setResources(createResources);

                                                                    log.trace("📤 Sending createArrangement REST call for missing line {}", line.getId());
                                                                    return restClients.createArrangement("GraderSystem", createDto)
                                                                            .invoke(response -> log.trace(
                                                                                    "✅ createArrangement REST response for line {}: arrangementId={}",
                                                                                    line.getId(), response != null ? response.getArrangementId() : null))
                                                                            .chain(response -> {
                                                                                // Link session ↔ line as parent-child in ActivityMaster
                                                                                if (packingSession != null && packingSession.getId() != null) {
                                                                                    // The session's arrangement is updated by its id to
                                                                                    // add this line as a child arrangement, identified
                                                                                    // by the line-name classification. Without a session
                                                                                    // or session id, the link is skipped and the line is
                                                                                    // returned as it is.
                                                                                    ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                                                                                    linkDto.setArrangementId(packingSession.getId());
                                                                                    RelationshipUpdateEntry childEntry = new RelationshipUpdateEntry();
                                                                                    childEntry.setAddOrUpdate(java.util.Map.of(
                                                                                            PackingSessionClassifications.PackingSessionLineName.toString(), lineName));
                                                                                    linkDto.setChildArrangements(childEntry);
                                                                                    log.trace("📤 Linking newly created line {} as child of session {} via REST",
                                                                                            line.getId(), packingSession.getId());
                                                                                    return restClients.updateArrangement("GraderSystem", linkDto)
                                                                                            .invoke(resp -> log.trace("✅ Line {} linked as child of session {}",
                                                                                                    line.getId(), packingSession.getId()))
                                                                                            .replaceWith(line);
                                                                                }
                                                                                return Uni.<SessionLine>createFrom().item(line);
                                                                            });
                                                                })))));
                    }

                    // Arrangement exists — proceed with update
                    log.trace("📤 Sending updateArrangement REST call for line {} with {} classifications",
                            line.getId(), classificationUpdates.size());
                    // Update path: the classification changes are sent first, then the arrangement
                    // is read again with its resources so each result kind can be matched to its
                    // resource item.
                    return restClients.updateArrangement("GraderSystem", dto)
                            .invoke(response -> log.trace("✅ updateArrangement REST response received for line {}", line.getId()))
                            .chain(response -> {
                                ArrangementFindDTO findDto = new ArrangementFindDTO();
                                findDto.setArrangementId(line.getId());
                                findDto.setIncludes(java.util.List.of(ArrangementDataIncludes.Resources));
                                log.trace("📤 Finding arrangement resources via REST for line {}", line.getId());
                                return restClients.findArrangement("GraderSystem", findDto);
                            })
                            .invoke(arrResponse -> log.trace("✅ findArrangement (Resources) response for line {}: {} resource(s)",
                                    line.getId(), arrResponse.getResources() != null ? arrResponse.getResources().size() : 0))
                            .chain(arrResponse -> {
                                // An arrangement with no resources yields an empty map, which
                                // sends every kind into the create-and-link branch of
                                // chainLineResourceItemDataUpdate.
                                var resources = arrResponse.getResources() != null ? arrResponse.getResources() : Map.<String, String>of();

                                // This is the seed item. Each call below appends one step, so the
                                // five writes run one after another in the order Scale, Intake
                                // Scale, Barcode, Intake Barcode, Waste, and a failure stops the
                                // remaining ones.
                                Uni<SessionLine> chain = Uni.<SessionLine>createFrom().item(line);

                                // Update or create each of the 5 resource items
                                chain = chainLineResourceItemDataUpdate(chain, resources,
                                        PackingSessionClassifications.PackingSessionLineScaleResults.toString(),
                                        () -> writeValueAsBytes(line.getScaleResults()), "Scale", line);

                                chain = chainLineResourceItemDataUpdate(chain, resources,
                                        PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString(),
                                        () -> writeValueAsBytes(line.getIntakeScaleResults()), "Intake Scale", line);

                                chain = chainLineResourceItemDataUpdate(chain, resources,
                                        PackingSessionClassifications.PackingSessionLineBarcodeResults.toString(),
                                        () -> writeValueAsBytes(line.getBarcodeResults()), "Barcode", line);

                                chain = chainLineResourceItemDataUpdate(chain, resources,
                                        PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString(),
                                        () -> writeValueAsBytes(line.getIntakeBarcodeResults()), "Intake Barcode", line);

                                chain = chainLineResourceItemDataUpdate(chain, resources,
                                        PackingSessionClassifications.PackingSessionLineWasteResults.toString(),
                                        () -> writeValueAsBytes(line.getWasteResults()), "Waste", line);

                                return chain;
                            });
                })
                .onItem()
                .invoke(() -> log.trace("✅ updateSessionLine complete for line {}", line.getId()));
    }

    /**
     * Null-safe resource item data update for a session line.
     * If the resource item exists, updates its data via REST. Otherwise creates a new one
     * and links it to the line arrangement via REST.
     */
    private Uni<SessionLine> chainLineResourceItemDataUpdate(
            Uni<SessionLine> chain,
            java.util.Map<String, String> resources,
            String classificationName,
            Supplier<byte[]> dataSupplier,
            String label,
            SessionLine line)
    {
        // The choice between update and create is made now, while the chain is being assembled,
        // from the resources map read earlier. The data itself is serialized only when the step
        // runs, through the supplier, so it reflects the line's results at that moment.
        var resourceItemIdStr = resources.get(classificationName);
        if (resourceItemIdStr != null && !resourceItemIdStr.isBlank())
        {
            // The incoming item is ignored and every step resolves to the same line, so earlier
            // steps affect later ones only by failing.
            return chain.chain(s -> {
                byte[] data = dataSupplier.get();
                ResourceItemUpdateDataDTO updateDataDto = new ResourceItemUpdateDataDTO();
                // A stored id that is not a valid UUID makes fromString throw inside the chain
                // step, and that fails the returned Uni.
                updateDataDto.setResourceItemId(UUID.fromString(resourceItemIdStr));
                updateDataDto.setData(data);
                log.trace("📤 Sending updateResourceItemData REST call for {} on line {}", label, line.getId());
                return restClients.updateResourceItemData("GraderSystem", updateDataDto)
                        .invoke(response -> log.trace("✅ {} results updated via REST for line {}", label, line.getId()))
                        .replaceWith(line);
            });
        }
        log.trace("ℹ️ No {} resource item on line {}, creating via REST...", label, line.getId());
        // With no usable id (missing or blank), a new item is created, typed by the classification
        // name and with the line id as its data value. It is then added to the line arrangement's
        // resources under that same classification name, so the next update finds it and updates
        // it.
        return chain.chain(s -> {
            byte[] data = dataSupplier.get();
            ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
            createDto.setType(classificationName);
            createDto.setDataValue(line.getId().toString());
            createDto.setData(data);
            return restClients.createResourceItem("GraderSystem", createDto)
                    .invoke(created -> log.trace("✅ Created {} resource item {} for line {}",
                            label, created.getResourceItemId(), line.getId()))
                    .chain(created -> {
                        ArrangementUpdateDTO linkDto = new ArrangementUpdateDTO();
                        linkDto.setArrangementId(line.getId());
                        RelationshipUpdateEntry resourcesEntry = new RelationshipUpdateEntry();
                        resourcesEntry.setAddOrUpdate(java.util.Map.of(classificationName, created.getResourceItemId().toString()));
                        linkDto.setResources(resourcesEntry);
                        log.trace("📤 Linking {} resource item {} to line arrangement {}", label, created.getResourceItemId(), line.getId());
                        return restClients.updateArrangement("GraderSystem", linkDto)
                                .invoke(resp -> log.trace("✅ {} resource item linked to line {}", label, line.getId()))
                                .replaceWith(line);
                    });
        });
    }
}
