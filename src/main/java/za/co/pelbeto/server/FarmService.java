/*
 * Stores each farm as a party reached through REST calls, with the farm's full state held as JSON,
 * gzip-compressed when the farm's compressed flag is set, in a resource item. The party's
 * FarmState classification holds that resource item's ID. createFarm creates the party, then the
 * empty state resource item, then links the two, and finally hands the farm to updateCache to
 * write the state. toFarm reverses this: it reads the party's name types and classifications, then
 * merges the stored JSON into the same Farm. A concurrent map keyed by party ID is shared by
 * getFarm, getAllFarms, toFarm, updateCache and removeCache, and a volatile flag marks when the
 * map holds every farm.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartySearchByIdentificationDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Service for managing farm entities and their lifecycle via REST.
 */
@Log4j2
@Singleton
public class FarmService implements IFarmService<FarmService>, IUWESystem {

    /**
     * Filled by toFarm and updateCache and cleared per entry by removeCache. Emptiness and
     * allFarmsLoaded decide whether getAllFarms queries parties.
     */
    private Map<UUID, Farm<?>> farms;

    /**
     * Set once getAllFarms has loaded every farm party, and cleared by removeCache.
     */
    private volatile boolean allFarmsLoaded;

    /**
     * Every REST call in this class passes "GraderSystem" as the system name, so all farm parties
     * and state resource items are read and written under that one system.
     */
    @Inject
    private RestClients restClients;

    /**
     * Used only at the end of updateCache. A message with the farm ID and the system packing shed
     * and session IDs is sent after the state bytes and the party classifications have both been
     * written.
     */
    @Inject
    @Named("FarmDataFetch")
    private VertxEventPublisher<UWEServerMessage> farmDataFetch;

    /**
     * Guice calls this injected method after construction, so the cache exists only for instances
     * obtained from the injector. A concurrent map is used because reactive callbacks from several
     * loads can put into it at the same time.
     */
    @Inject
    void setup() {
        farms = new ConcurrentHashMap<>();
    }

    /**
     * Delegates with autoOpen set to false, so farms created this way are stored with FarmAutoOpen
     * "false".
     */
    @Override
    public Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, ISystems<?, ?> system, UUID... identityToken) {
        return createFarm(session, farmName, false, system, identityToken);
    }

    /**
     * The random ID is only a placeholder key for party creation. createFarm replaces it with the
     * party ID that the server returns before the farm is cached.
     */
    @Override
    public Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, boolean autoOpen, ISystems<?, ?> system, UUID... identityToken) {
        Farm<?> farm = (Farm<?>) new Farm()
                .setId(UUID.randomUUID())
                .setName(farmName)
                .setAutoOpen(autoOpen);
        return createFarm(session, farmName, farm, system, identityToken);
    }

    /**
     * Four steps run strictly in sequence: create the party, create the state resource item, write
     * the resource item's ID into the party's FarmState classification, then updateCache. Each
     * step starts only when the previous one succeeds. Any failure fails the returned Uni, and the
     * steps that already ran are left as they are.
     */
    @Override
    public Uni<Farm<?>> createFarm(
            Mutiny.Session session,
            String farmName,
            Farm<?> farm,
            ISystems<?, ?> system,
            UUID... identityToken
    ) {
        log.info("🌱 Creating farm with name: {} using session: {}",
                farmName, session.hashCode());

        // The farm name is written both as the Farm identification value and as the
        // NoClassification name type. farmIdToNameMap reads the first of these and toFarm reads
        // the second, so both need the same name.
        PartyCreateDTO createDto = new PartyCreateDTO();
        createDto.setKey(farm.getId());
        createDto.setIdentificationType(GraderIdentificationTypes.Farm.name());
        createDto.setIdentificationValue(farmName);
        createDto.setOrganic(false);
        Map<String, String> nameTypes = new LinkedHashMap<>();
        nameTypes.put(DefaultClassifications.NoClassification.name(), farmName);
        createDto.setNameTypes(nameTypes);
        Map<String, String> classifications = new LinkedHashMap<>();
        // Zero and empty values fall back to fixed defaults (60, 41, "ReportServer",
        // "BarcodePrinter"), on the farm as in its classifications. So a farm created with
        // duration 0 is stored, and reloads, with 60.
        if (farm.getProjectorMessageDuration() == 0) farm.setProjectorMessageDuration(60);
        if (farm.getDatabaseScriptNumber() == 0) farm.setDatabaseScriptNumber(41);
        if (Strings.isNullOrEmpty(farm.getReportServerURL())) farm.setReportServerURL("ReportServer");
        if (Strings.isNullOrEmpty(farm.getPrinterName())) farm.setPrinterName("BarcodePrinter");
        // All classifications are stored as strings. Numbers go in as decimal text, PrinterPPLB as
        // "1" or "0", and the other flags as "true" or "false", which matches how toFarm parses
        // each one back.
        classifications.put(FarmClassifications.ProjectorMessageDuration.name(), "" + farm.getProjectorMessageDuration());
        classifications.put(FarmClassifications.DatabaseScriptNumber.name(), "" + farm.getDatabaseScriptNumber());
        classifications.put(FarmClassifications.ReportServerURL.name(), farm.getReportServerURL());
        classifications.put(FarmClassifications.PrinterName.name(), farm.getPrinterName());
        classifications.put(FarmClassifications.PrinterPPLB.name(), farm.isPrinterPPLB() ? "1" : "0");
        classifications.put(FarmClassifications.FarmAutoOpen.name(), "" + farm.isAutoOpen());
        classifications.put(FarmClassifications.FarmSystem.name(), "" + farm.isSystem());
        classifications.put(FarmClassifications.FarmCompressed.name(), "" + farm.isCompressed());
        // Timestamps use LocalDateTime.toString, an ISO form that LocalDateTime.parse in toFarm
        // accepts. A farm with no creation or update time gets the current time in both.
        classifications.put(FarmClassifications.FarmCreatedOn.name(), farm.getCreatedOn() != null ? farm.getCreatedOn().toString() : LocalDateTime.now().toString());
        classifications.put(FarmClassifications.FarmLastUpdated.name(), farm.getLastUpdated() != null ? farm.getLastUpdated().toString(): LocalDateTime.now().toString());
        createDto.setClassifications(classifications);

        log.info("[FarmCreate] Attempting Party.create via REST for farm='{}', farmId={}", farmName, farm.getId());
        // The name given here is the party's Farm identification value. That value is what
        // farmIdToNameMap searches by type when it lists farms.
        return restClients.createParty("GraderSystem", createDto)
                .invoke(partyDto -> log.info("[FarmCreate] ✅ Party created via REST for farm='{}' -> partyId={}", farmName, partyDto.getPartyId()))
                .onFailure().invoke(err -> log.error("[FarmCreate] ❌ Party.create via REST failed for farm='{}'", farmName, err))
                .chain(partyDto -> {
                    // From here on, the farm's ID is the party ID. That ID is also passed to
                    // setSystemFarmId and later used as the cache key by updateCache.
                    farm.setId(partyDto.getPartyId());
                    setSystemFarmId(partyDto.getPartyId());
                    log.info("[FarmCreate] Attempting ResourceItem.create via REST for FarmState; farm='{}'", farm.getName());
                    // The resource item starts with an empty byte array and the farm name as its
                    // data value. The serialized farm is written into it only later, by
                    // updateCache, once the farm has its final state ID.
                    ResourceItemCreateDTO riDto = new ResourceItemCreateDTO();
                    riDto.setKey(farm.getStateId());
                    riDto.setType(FarmClassifications.FarmState.name());
                    riDto.setDataValue(farm.getName());
                    riDto.setData(new byte[0]);
                    return restClients.createResourceItem("GraderSystem", riDto)
                            .invoke(response -> log.info("[FarmCreate] ✅ ResourceItem created via REST for FarmState; farm='{}' -> resourceItemId={}", farm.getName(), response != null ? response.getResourceItemId() : null))
                            .onFailure().invoke(err -> log.error("[FarmCreate] ❌ ResourceItem.create via REST failed for FarmState; farm='{}'", farm.getName(), err))
                            .chain(createdRi -> {
                                UUID resourceItemId = createdRi.getResourceItemId();
                                // The farm now points at the server-assigned resource item ID.
                                // updateCache relies on this: with a null state ID it would skip
                                // writing the state entirely.
                                farm.setStateId(resourceItemId);
                                log.info("[FarmCreate] Adding FarmState classification to Party={}, value=ResourceItemId={}, farm='{}'",
                                        partyDto.getPartyId(), resourceItemId, farm.getName());
                                // Linking the resource item ID into the FarmState classification
                                // is what lets toFarm find the state bytes when the farm is loaded
                                // again.
                                PartyUpdateDTO updateDto = new PartyUpdateDTO();
                                updateDto.setPartyId(partyDto.getPartyId());
                                RelationshipUpdateEntry classEntry = new RelationshipUpdateEntry();
                                classEntry.setAddOrUpdate(Map.of(FarmClassifications.FarmState.name(), resourceItemId.toString()));
                                updateDto.setClassifications(classEntry);
                                // replaceWith passes the farm itself, rather than the update
                                // response, to the following chain. That chain then caches it and
                                // writes its state.
                                return restClients.updateParty("GraderSystem", updateDto)
                                        .invoke(v -> log.info("[FarmCreate] ✅ FarmState classification updated on Party={}, farm='{}'", partyDto.getPartyId(), farm.getName()))
                                        .onFailure().invoke(err -> log.error("[FarmCreate] ❌ Failed updating FarmState classification on Party={}, farm='{}'", partyDto.getPartyId(), farm.getName(), err))
                                        .replaceWith(farm);
                            });
                })
                .chain(f -> updateCache(session, f.getId(), f, system, identityToken))
                .onItem().invoke(() -> log.info("✅ Successfully created farm: {}", farmName))
                .onFailure().invoke(err -> log.error("❌ Failed to create farm: {}", farmName, err));
    }

    /**
     * Returns every farm party as a Farm. Cached farms are reused one by one, and only uncached
     * ones are rebuilt through toFarm.
     */
    @Override
    public Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session) {
        log.trace("📋 Getting all farms using session: {}", session.hashCode());
        // A non-empty cache is returned as is, without querying parties, only after a full load.
        // Otherwise the database path runs.
        if (allFarmsLoaded && !farms.isEmpty()) {
            log.info("📋 Returning {} farms from cache", farms.size());
            return Uni.createFrom().item(new ArrayList<>(farms.values()));
        }
        // The ID-to-name map supplies the party IDs to load. The enterprise, system and token are
        // looked up once and shared by every getFarm call below.
        return farmIdToNameMap(session)
                .chain(farmMap -> {
                    log.info("📋 Loading {} farms from database", farmMap.size());
                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                    .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                            .chain(token -> {
                                                // Load each farm individually
                                                List<Uni<Farm<?>>> farmUnis = new ArrayList<>();
                                                // Creating these Unis starts no work, because a Uni
                                                // does nothing until it is subscribed. The loads
                                                // actually run in the chain built next.
                                                for (Map.Entry<UUID, String> entry : farmMap.entrySet()) {
                                                    farmUnis.add(getFarm(session, entry.getKey(), system, token));
                                                }
                                                // Folds the Unis into one chain, so the farms load
                                                // one after another and are appended to a single
                                                // list. For example, three party IDs give three
                                                // getFarm calls in turn, each waiting for the one
                                                // before. An empty map yields an empty list. The
                                                // lambda's farms parameter is this list, not the
                                                // cache field.
                                                Uni<List<Farm<?>>> result = Uni.createFrom().item(new ArrayList<>());
                                                for (Uni<Farm<?>> farmUni : farmUnis) {
                                                    result = result.chain(farms -> farmUni.map(farm -> {
                                                        farms.add(farm);
                                                        return farms;
                                                    }));
                                                }
                                                return result;
                                            })));
                })
                .onItem().invoke(farms -> {
                    // The flag is set only after every farm has loaded. If no farm parties exist,
                    // the cache stays empty, so the cache check fails and the next call queries
                    // parties again.
                    allFarmsLoaded = true;
                    log.info("✅ Successfully loaded {} farms", farms.size());
                })
                .onFailure().invoke(err -> log.error("❌ Failed to load farms", err));
    }

    /**
     * A null ID gives a null item rather than a failure, unlike toFarm, which fails on a null ID.
     * A cache hit returns the same Farm instance that other callers hold, so changes made to it
     * are shared.
     */
    @Override
    public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID uuid, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔍 Getting farm with ID: {} using session: {}", uuid, session.hashCode());
        if (uuid == null) {
            log.error("❌ Cannot load farm: farm ID is null");
            return Uni.createFrom().nullItem();
        }
        // Check if farm is already cached
        Farm<?> cachedFarm = farms.get(uuid);
        if (cachedFarm != null) {
            log.trace("🔧 🔍 Found farm in cache: {}", cachedFarm.getName());
            return Uni.createFrom().item(cachedFarm);
        }

        // Load farm from party
        return toFarm(session, uuid, system, identityToken)
                .onItem().invoke(farm -> log.info("✅ Successfully loaded farm: {}", farm.getName()))
                .onFailure().invoke(err -> log.error("❌ Failed to load farm with ID: {}", uuid, err));
    }

    /**
     * A party's name comes from its Farm identification value, falling back to its
     * NoClassification value. Parties with neither, or with no identification types, are left out.
     * A null result list gives an empty map. The map is a HashMap, so getAllFarms loads and lists
     * farms in no fixed order.
     */
    @Override
    public Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session) {
        log.trace("🗺️ Creating farm ID to name map using session: {}", session.hashCode());
        PartySearchByIdentificationDTO searchDto = new PartySearchByIdentificationDTO();
        searchDto.setIdentificationType(GraderIdentificationTypes.Farm.name());
        searchDto.setIncludes(List.of(PartyDataIncludes.IdentificationTypes));
        return restClients.searchPartiesByIdentification("GraderSystem", searchDto)
                .map(partyDtos -> {
                    Map<UUID, String> farmMap = new HashMap<>();
                    if (partyDtos != null) {
                        for (PartyDTO partyDto : partyDtos) {
                            UUID partyId = partyDto.getPartyId();
                            Map<String, String> idTypes = partyDto.getIdentificationTypes();
                            String farmName = null;
                            if (idTypes != null) {
                                farmName = idTypes.get(GraderIdentificationTypes.Farm.name());
                                if (farmName == null)
                                    farmName = idTypes.get(DefaultClassifications.NoClassification.name());
                            }
                            if (farmName != null)
                                farmMap.put(partyId, farmName);
                        }
                    }
                    log.trace("✅ Created farm ID to name map with {} entries", farmMap.size());
                    return farmMap;
                })
                .onFailure().invoke(err -> log.error("❌ Failed to create farm ID to name map", err));
    }

    /**
     * Reads the name from the party on each call and never uses the cache. The NoClassification
     * name type is preferred. Otherwise the first value the returned map iterates is used. Null or
     * empty name types throw inside map, which fails the Uni with IllegalStateException.
     */
    @Override
    public Uni<String> getFarmName(Mutiny.Session session, UUID farmPartyId, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔍 🏷️ Getting farm name for party: {} using session: {}",
                farmPartyId, session.hashCode());
        PartyFindDTO findDto = new PartyFindDTO();
        findDto.setPartyId(farmPartyId);
        findDto.setIncludes(List.of(PartyDataIncludes.NameTypes));
        return restClients.findParty("GraderSystem", findDto)
                .map(partyDto -> {
                    Map<String, String> nameTypes = partyDto.getNameTypes();
                    if (nameTypes == null || nameTypes.isEmpty()) {
                        throw new IllegalStateException("No name types found for party: " + farmPartyId);
                    }
                    String name = nameTypes.get(DefaultClassifications.NoClassification.name());
                    if (name != null) {
                        return name;
                    }
                    // If no default name type, return the first one
                    return nameTypes.values().iterator().next();
                });
    }

    /**
     * Rebuilds a farm in two stages: first its fields from the party classifications, then a merge
     * of the JSON state from the resource item on top of them. Whatever comes out is put into the
     * cache, replacing any entry for that ID.
     */
    @Override
    public Uni<Farm<?>> toFarm(Mutiny.Session session, UUID farmPartyId, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔍 🔄 Converting party to farm: {} using session: {}",
                farmPartyId, session.hashCode());

        // A null ID is reported as a failed Uni instead of an exception thrown to the caller.
        if (farmPartyId == null) {
            log.error("❌ Cannot convert null party ID to farm");
            return Uni.createFrom().failure(new IllegalArgumentException("Cannot convert null party ID to farm"));
        }
        PartyFindDTO findDto = new PartyFindDTO();
        findDto.setPartyId(farmPartyId);
        // Asks the server for both name types and classifications, because both are read below.
        findDto.setIncludes(List.of(PartyDataIncludes.NameTypes, PartyDataIncludes.Classifications));
        return restClients.findParty("GraderSystem", findDto)
                .chain(partyDto -> {
                    if (partyDto == null) {
                        log.error("❌ Party not found for ID: {}", farmPartyId);
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find party with ID: " + farmPartyId));
                    }
                    Farm<?> farm = new Farm();
                    farm.setId(partyDto.getPartyId());
                    Map<String, String> nameTypes = partyDto.getNameTypes();
                    // The name is chosen as in getFarmName. With no name types the farm's name
                    // stays unset and the load continues.
                    if (nameTypes != null && !nameTypes.isEmpty()) {
                        String farmName = nameTypes.get(DefaultClassifications.NoClassification.name());
                        if (farmName == null) {
                            farmName = nameTypes.values().iterator().next();
                        }
                        farm.setName(farmName);
                    }
                    Map<String, String> classifications = partyDto.getClassifications();
                    // A farm party with no classifications fails the load. createFarm always
                    // writes classifications, so a party created there always has them.
                    if (classifications != null && !classifications.isEmpty()) {
                        // A key that is absent leaves the Farm's own default. A value that is
                        // present but not an integer, such as "abc", fails the whole load with
                        // IllegalStateException.
                        try {
                            String projectorDuration = classifications.get(FarmClassifications.ProjectorMessageDuration.name());
                            if (projectorDuration != null) {
                                farm.setProjectorMessageDuration(Integer.parseInt(projectorDuration));
                            }
                        } catch (Exception e) {
                            log.warn("⚠️ Invalid projector message duration", e);
                            throw new IllegalStateException("Invalid projector message duration", e);
                        }
                        try {
                            String dbScriptNum = classifications.get(FarmClassifications.DatabaseScriptNumber.name());
                            if (dbScriptNum != null) {
                                farm.setDatabaseScriptNumber(Integer.parseInt(dbScriptNum));
                            }
                        } catch (Exception e) {
                            log.warn("⚠️ Invalid database script number", e);
                            throw new IllegalStateException("Invalid database script number", e);
                        }
                        String reportServerURL = classifications.get(FarmClassifications.ReportServerURL.name());
                        if (reportServerURL != null) farm.setReportServerURL(reportServerURL);
                        String printerName = classifications.get(FarmClassifications.PrinterName.name());
                        if (printerName != null) farm.setPrinterName(printerName);
                        String printerPPLB = classifications.get(FarmClassifications.PrinterPPLB.name());
                        // Only the exact string "1" means true. Any other stored value gives
                        // false.
                        if (printerPPLB != null) farm.setPrinterPPLB("1".equals(printerPPLB));
                        String farmAutoOpen = classifications.get(FarmClassifications.FarmAutoOpen.name());
                        // Boolean.parseBoolean returns true only for "true", ignoring case.
                        // Anything else gives false.
                        if (farmAutoOpen != null) farm.setAutoOpen(Boolean.parseBoolean(farmAutoOpen));
                        // A FarmState value that is not a valid UUID is ignored. The state ID then
                        // stays null, and the resource item step below returns the farm without
                        // any state data.
                        String farmStateStr = classifications.get(FarmClassifications.FarmState.name());
                        if (farmStateStr != null) {
                            try {
                                farm.setStateId(UUID.fromString(farmStateStr));
                            } catch (IllegalArgumentException ignored) {}
                        }
                        String farmCreatedOnStr = classifications.get(FarmClassifications.FarmCreatedOn.name());
                        // A missing or empty value, or the literal text "null", leaves the date
                        // unset. Any other text that does not parse as a LocalDateTime fails the
                        // load.
                        if (!Strings.isNullOrEmpty(farmCreatedOnStr) && !"null".equals(farmCreatedOnStr)) {
                            try {
                                farm.setCreatedOn(LocalDateTime.parse(farmCreatedOnStr));
                            } catch (Exception e) {
                                log.warn("⚠️ Invalid created on date", e);
                                throw new IllegalStateException("Invalid created on date", e);
                            }
                        }
                        String farmLastUpdatedStr = classifications.get(FarmClassifications.FarmLastUpdated.name());
                        if (!Strings.isNullOrEmpty(farmLastUpdatedStr) && !"null".equals(farmLastUpdatedStr)) {
                            try {
                                farm.setLastUpdated(LocalDateTime.parse(farmLastUpdatedStr));
                            } catch (Exception e) {
                                log.warn("⚠️ Invalid last updated date", e);
                                throw new IllegalStateException("Invalid last updated date", e);
                            }
                        }
                        String farmSystemStr = classifications.get(FarmClassifications.FarmSystem.name());
                        if (farmSystemStr != null) farm.setSystem(Boolean.parseBoolean(farmSystemStr));
                        String farmCompressedStr = classifications.get(FarmClassifications.FarmCompressed.name());
                        // A missing or empty FarmCompressed value defaults to true, so such farms
                        // are treated as gzip-compressed when their state bytes are read.
                        if (!Strings.isNullOrEmpty(farmCompressedStr)) farm.setCompressed(Boolean.parseBoolean(farmCompressedStr));
                        else farm.setCompressed(true);
                        return Uni.createFrom().item(farm);
                    } else {
                        log.warn("⚠️ No classifications found for farm: {}", farm.getId());
                        throw new IllegalStateException("No classifications found for farm: " + farm.getId());
                    }
                })
                .chain(updatedFarm -> {
                    // With no state ID, the farm carries only its classification fields. The next
                    // step still caches it.
                    if (updatedFarm.getStateId() == null) {
                        log.warn("⚠️ Farm state ID is null for farm: {}", updatedFarm.getId());
                        return Uni.createFrom().item(updatedFarm);
                    }
                    // Fetches the raw state bytes; these are decompressed below only when the
                    // farm's compressed flag is set.
                    return restClients.getResourceItemData("GraderSystem", updatedFarm.getStateId())
                            .map(data -> {

                                try {

                                    // A null response becomes an empty array, so the later steps,
                                    // and the raw-file dump in the catch, never receive null.
                                    if (data == null) data = new byte[0];

                                    byte[] processedData;
                                    // Bytes stored uncompressed for a farm whose flag says
                                    // compressed are not gzip. decompressData then throws, and the
                                    // catch below handles it.
                                    if (updatedFarm.isCompressed()) {
                                        processedData = decompressData(data);
                                    } else {
                                        processedData = data;
                                    }

                                    // decompressData returns an empty array for empty input, and
                                    // the farm is then returned with only its classification fields
                                    // set. A gzip error goes to the catch below.
                                    if (processedData == null || processedData.length == 0)
                                        return updatedFarm;

                                    // readerForUpdating merges the JSON into this same Farm.
                                    // Properties present in the JSON overwrite the values taken
                                    // from classifications, and absent ones keep them. With the
                                    // two features disabled, a null for a primitive or a creator
                                    // property is accepted instead of failing.
                                    ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                    om.readerForUpdating(updatedFarm)
                                            .without(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                                            .without(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES)
                                            .readValue(processedData);

                                    // Each packing-material entry a pack instruction holds, however
                                    // many, is relinked; a state without pack instructions has none
                                    // to relink. The materials are looked up on the farm just
                                    // deserialized, so each entry points at the same Material
                                    // instance held in the farm's categories.
                                    for (PackInstruction packInstruction : updatedFarm.getPackInstructions() != null ? updatedFarm.getPackInstructions() : List.<PackInstruction>of()) {
                                        for (PackingMaterial packingMaterial : packInstruction.getPackingMaterialsMap().values()) {
                                            packingMaterial.setMaterial(updatedFarm.getMaterialByID(packingMaterial.getMaterialId()));
                                        }
                                    }

                                } catch (Exception e) {
                                    // Handles any error from decompression, JSON reading or
                                    // material relinking. The bytes as fetched, before any
                                    // decompression, are written to a file in the working
                                    // directory. The file name holds the farm ID and the current
                                    // time with colons replaced by dashes.
                                    log.fatal("⚠️ Error processing farm state data", e);
                                    try {
                                        Path out = Path.of("farm-state-" + updatedFarm.getId() + "-" + LocalDateTime.now().toString().replace(":", "-") + ".json");
                                        Files.write(out, data);
                                        log.error("Saved raw farm state to file: {}", out.toAbsolutePath());
                                    } catch (Exception ex) {
                                        log.error("Failed to save raw farm state to file", ex);
                                    }
                                    // Exit the JVM if not running in management mode
                                    if("false".equals(System.getProperty("management","false")))
                                        System.exit(1);
                                }
                                // The same farm instance is returned whether the merge succeeded
                                // or was skipped, and the next step caches it under its party ID.
                                return updatedFarm;
                            });
                })
                .chain(farm -> {
                    // Add to cache
                    farms.put(farm.getId(), farm);
                    log.debug("🔍 ✅ Successfully converted party to farm: {}", farm.getName());
                    return Uni.createFrom().item(farm);
                });
    }

    /**
     * Writes the farm's classification values onto the party named by farmId. Unlike createFarm,
     * zero or empty values are sent as they are, with no defaults applied. FarmCreatedOn is not
     * sent, so the stored creation time stays unchanged.
     */
    @Override
    public Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Updating farm with ID: {} using session: {}",
                farmId, session.hashCode());

        // Update the farm party
        PartyUpdateDTO updateDto = new PartyUpdateDTO();
        updateDto.setPartyId(farmId);

        // Set classifications
        Map<String, String> classificationUpdates = new LinkedHashMap<>();
        classificationUpdates.put(FarmClassifications.ProjectorMessageDuration.name(), "" + farm.getProjectorMessageDuration());
        classificationUpdates.put(FarmClassifications.DatabaseScriptNumber.name(), "" + farm.getDatabaseScriptNumber());
        classificationUpdates.put(FarmClassifications.ReportServerURL.name(), farm.getReportServerURL());
        classificationUpdates.put(FarmClassifications.PrinterName.name(), farm.getPrinterName());
        classificationUpdates.put(FarmClassifications.PrinterPPLB.name(), farm.isPrinterPPLB() ? "1" : "0");
        classificationUpdates.put(FarmClassifications.FarmAutoOpen.name(), "" + farm.isAutoOpen());
        classificationUpdates.put(FarmClassifications.FarmSystem.name(), "" + farm.isSystem());
        classificationUpdates.put(FarmClassifications.FarmCompressed.name(), "" + farm.isCompressed());
        // FarmLastUpdated is always set to the current time, not to the farm's own lastUpdated
        // value.
        classificationUpdates.put(FarmClassifications.FarmLastUpdated.name(), LocalDateTime.now().toString());

        RelationshipUpdateEntry classEntry = new RelationshipUpdateEntry();
        classEntry.setAddOrUpdate(classificationUpdates);
        updateDto.setClassifications(classEntry);

        // Once the party update succeeds, updateCache writes the state bytes and sets
        // FarmCompressed, FarmAutoOpen and ProjectorMessageDuration again, along with FarmState.
        return restClients.updateParty("GraderSystem", updateDto)
                .replaceWith(farm)
                .chain(updatedFarm -> updateCache(session, farmId, updatedFarm, system, identityToken))
                .onItem().invoke(() -> log.info("✅ Successfully updated farm: {}", farm.getName()))
                .onFailure().invoke(err -> log.error("❌ Failed to update farm with ID: {}", farmId, err));
    }

    /**
     * Removes one entry and clears allFarmsLoaded. The next getAllFarms therefore lists parties
     * again, but getFarm serves the farms still cached, so only the removed farm is reread through
     * toFarm.
     */
    @Override
    public Uni<Void> removeCache(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken) {
        log.warn("🗑️ Removing farm from cache: {}",farmId);
        farms.remove(farmId);
        allFarmsLoaded = false;
        return Uni.createFrom().voidItem();
    }

    /**
     * Recomputes missing-grader details on the farm, caches it, writes its serialized state to the
     * state resource item, refreshes party classifications and publishes a fetch message, in that
     * order. A farm without a state ID is only cached.
     */
    @Override
    public Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Updating farm in cache: {} using session: {}",
                farmId, session.hashCode());

        // Populate missing graders for the farm's current active packsession metadata (if any)
        Uni<Void> populateMissingGraders;
        // The try covers only building the grader-population Uni. An exception thrown while
        // finding the shed or session skips that step, and caching and saving still go ahead.
        try {
            if (farm != null) {
                // With no system packing shed ID, or a farm that lacks that shed, grader
                // population is skipped.
                UUID shedId = getSystemPackingShedId();
                PackingShed<? extends PackingShed<?>> packingShed = shedId != null ? farm.getPackingShed(shedId) : null;
                if (packingShed != null) {
                    // Find the active session metadata in the pack shed
                    PackingSessionMetaDataDTO activeMetaData = packingShed.getPackingSessionMetaDataRaw()
                            .stream()
                            .filter(PackingSessionMetaDataDTO::isActive)
                            .findFirst()
                            .orElse(null);
                    UUID activeSessionId = activeMetaData != null ? activeMetaData.getPackingSessionId() : null;

                    // Fall back to the session ID persisted in system configuration when no active metadata is attached.
                    if (activeSessionId == null) {
                        activeSessionId = getSystemPackingSessionId();
                    }

                    Uni<PackingSession<?>> activeSessionUni;
                    if (activeSessionId != null) {
                        IPackingSessionService sessionService = IGuiceContext.get(IPackingSessionService.class);
                        // A failed session lookup becomes a null session.
                        // populateMissingGradersSync then runs with no active session rather than
                        // failing the update.
                        activeSessionUni = sessionService.getSession(session, activeSessionId)
                                .onFailure().recoverWithItem(() -> null); // treat missing/errored as no active session
                    } else {
                        log.debug("⚠️ No active packing session found (neither in metadata nor system config); missing graders will not filter intake stations");
                        activeSessionUni = Uni.createFrom().nullItem();
                    }

                    // The grader lists are computed when the session Uni resolves, before the farm
                    // is cached or serialized below, so the saved state includes them.
                    populateMissingGraders = activeSessionUni
                            .invoke(activeSession -> populateMissingGradersSync(farm, packingShed, activeSession))
                            .replaceWithVoid();
                } else {
                    populateMissingGraders = Uni.createFrom().voidItem();
                }
            } else {
                populateMissingGraders = Uni.createFrom().voidItem();
            }
        } catch (Exception e) {
            log.debug("Missing-graders population skipped: {}", e.getMessage());
            populateMissingGraders = Uni.createFrom().voidItem();
        }

        return populateMissingGraders.chain(() -> {
            // Update the farm in the cache
            farms.put(farm.getId(), farm);
            
            // Update the farm's state resource item
            if (farm.getStateId() != null) {
                // Serialize farm object to bytes
                // Compress the data if farm is compressed
                byte[] rawBytes = writeValueAsBytes(farm);
                byte[] dataBytes;
                
                // A compression IOException is wrapped in RuntimeException. Thrown inside chain,
                // it fails the returned Uni, and no REST write happens.
                if (farm.isCompressed()) {
                    log.info("🗜️ Compressing farm data...");
                    try {
                        dataBytes = compressData(rawBytes);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    dataBytes = rawBytes;
                }
                
                // Update resource item data via REST, recreating the resource item if the update fails
                ResourceItemUpdateDataDTO updateDto = new ResourceItemUpdateDataDTO();
                updateDto.setResourceItemId(farm.getStateId());
                updateDto.setData(dataBytes);
                
                // Any failure of the data update, not only a missing item, is recovered by
                // creating a new resource item with the same type, name and bytes. The farm's
                // stateId is changed to the ID that create returns.
                return restClients.updateResourceItemData("GraderSystem", updateDto)
                        .onFailure().recoverWithUni(err -> {
                            log.warn("⚠️ Farm state resource missing for {}, recreating at ID {}", farmId, farm.getStateId());
                            ResourceItemCreateDTO createDto = new ResourceItemCreateDTO();
                            // The recreated item is keyed by the farm ID. createFarm keyed its
                            // item by the state ID instead.
                            createDto.setKey(farm.getId());
                            createDto.setType(FarmClassifications.FarmState.name());
                            createDto.setDataValue(farm.getName());
                            createDto.setData(dataBytes);
                            return restClients.createResourceItem("GraderSystem", createDto)
                                    .invoke(createdRi -> farm.setStateId(createdRi.getResourceItemId()));
                        })
                        .chain(rid -> {
                    // Now update Party classifications
                    PartyUpdateDTO partyUpdateDto = new PartyUpdateDTO();
                    // Only four classifications are refreshed here. FarmState takes the current
                    // state ID, which the recovery above may have just changed, so toFarm finds
                    // the new resource item on the next load.
                    partyUpdateDto.setPartyId(farmId);
                    Map<String, String> classificationUpdates = new LinkedHashMap<>();
                    classificationUpdates.put(FarmClassifications.FarmCompressed.name(), String.valueOf(farm.isCompressed()));
                    classificationUpdates.put(FarmClassifications.FarmAutoOpen.name(), String.valueOf(farm.isAutoOpen()));
                    classificationUpdates.put(FarmClassifications.ProjectorMessageDuration.name(), String.valueOf(farm.getProjectorMessageDuration()));
                    classificationUpdates.put(FarmClassifications.FarmState.name(), farm.getStateId().toString());
                    
                    RelationshipUpdateEntry classEntry = new RelationshipUpdateEntry();
                    classEntry.setAddOrUpdate(classificationUpdates);
                    partyUpdateDto.setClassifications(classEntry);
                    
                    return restClients.updateParty("GraderSystem", partyUpdateDto)
                            .replaceWith(rid);
                })
                .chain(rid -> {
                    // The message is built and sent only after both REST writes succeed. The farm
                    // is returned without waiting on any outcome of send.
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    serverMessage.setFarmId(farmId);
                    serverMessage.setPackshedId(getSystemPackingShedId());
                    serverMessage.setPackingSessionId(getSystemPackingSessionId());

                    farmDataFetch.send(serverMessage);
                    log.trace("🔍 📤 Published FarmUpdateEvent to event bus for farmId: {}", farmId);
                    return Uni.createFrom().item(farm);
                });
            } else {

                // Return success with no resource update
                return Uni.createFrom().item(farm);
                }
        });
    }

    /**
     * Populate per-block/instruction/material missing grader lists synchronously based on the active session state.
     */
    private void populateMissingGradersSync(Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> activeSession) {
        // For each block, the compute call fills the block's detail list, and the block's
        // missing-grader count is set to that list's size. For example, three details give a count
        // of 3, and a null list gives 0. A block that throws is logged and skipped, keeping its
        // previous count, and the other blocks still run.
        if (farm.getBlocks() != null) {
            for (Block b : farm.getBlocks()) {
                try {
                    b.getMissingGraderInformation(packingShed, activeSession);
                    List<InstructionMissingGraderDetails> details = b.getMissingGraderInformation();
                    int count = details == null ? 0 : details.size();
                    b.setMissingGraders(count);
                } catch (Exception e) {
                    log.debug("Skipping missing-graders compute for block due to error: {}", e.getMessage());
                }
            }
        }
        if (farm.getPackInstructions() != null) {
            // Instructions only have their details computed, and no count is set on them. Errors
            // are caught per instruction.
            for (PackInstruction pi : farm.getPackInstructions()) {
                try { pi.getMissingGraderInformation(packingShed, activeSession); }
                catch (Exception e) { log.debug("Skipping missing-graders compute for instruction due to error: {}", e.getMessage()); }
            }
        }
        if (farm.getMaterialCategories() != null) {
            for (MaterialCategory cat : farm.getMaterialCategories()) {
                // Null categories, null material lists, null materials and materials without
                // images are skipped silently rather than caught as errors.
                if (cat == null || cat.getMaterials() == null) continue;
                for (Material<?> m : cat.getMaterials()) {
                    if (m == null || m.getImages() == null) continue;
                    try { m.getImages().getMissingGraderInformation(packingShed, activeSession); }
                    catch (Exception e) { log.debug("Skipping missing-graders compute for material due to error: {}", e.getMessage()); }
                }
            }
        }
    }

    private byte[] decompressData(byte[] compressedData) {
        // Empty or null input gives an empty array. Input that is not gzip, or is cut short, raises
        // IOException, which fails the load so the stored state is not replaced.
        if (compressedData == null || compressedData.length == 0) {
            return new byte[0];
        }
        // readAllBytes returns the whole decompressed content at once, so the full JSON state is
        // held in memory.
        try (java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(compressedData);
             java.util.zip.GZIPInputStream gis = new java.util.zip.GZIPInputStream(bis)) {
            return gis.readAllBytes();
        } catch (IOException e) {
            log.error("❌ Error decompressing data", e);
            // Wrapping as UncheckedIOException lets the error leave the map lambda in toFarm,
            // where its catch block handles it.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private byte[] compressData(byte[] data) throws IOException {
        // Empty input gives an empty array with no gzip header, and decompressData maps empty
        // input back to empty, so the round trip holds.
        if (data == null || data.length == 0) return new byte[0];
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzipStream = new java.util.zip.GZIPOutputStream(baos)) {
            gzipStream.write(data);
            // finish writes the gzip trailer before the buffer is read. The stream is closed only
            // after toByteArray runs, so without finish the returned bytes would lack the trailer
            // and could not be read back.
            gzipStream.finish();
            return baos.toByteArray();
        }
    }

}
