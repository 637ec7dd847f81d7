/*
 * Stores and loads graders as resource items through the injected resource item service, with each
 * grader setting kept as its own classification on the grader's resource item. createGrader and
 * updateGrader write those classifications one after another on the caller's Mutiny session.
 * toGrader reads them back with a single pivot query and rebuilds a Grader from one row by column
 * position. getAllGraders finds graders under a server and findGrader finds one by station number;
 * both pass each resource item to toGrader, which then loads checksum relations from products and
 * rules and copies the pack instruction checksums onto the caller's Farm.
 * addPackInstructionChecksum writes the relation that getGraderPackInstructionChecksums reads
 * back, and the cache methods hold no state and return at once.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import jakarta.persistence.NoResultException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.GraderMasterResourceItemTypes;
import za.co.pelbeto.server.services.IGraderService;

/**
 * Singleton whose only fields are injected services, so each call depends only on its arguments,
 * the session and those services. The Mutiny session passed in is reused by every chained step and
 * is never opened or closed here.
 */
@Log4j2
@Singleton
public class GraderService implements IGraderService<GraderService>
    ,IUWESystem
{
    @Inject
    private Vertx vertx;
    /**
     * Loads grader and server resource items by id or classification and creates new grader
     * resource items.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Read only by getGraderMaterialChecksums, to find products related to a grader's resource
     * item.
     */
    @Inject
    private IProductService<?> productService;
    /**
     * Reads the pack instruction and pack group checksum relations, and in
     * addPackInstructionChecksum finds a pack instruction's rules record by its id.
     */
    @Inject
    private IRulesService<?> rulesService;

    /**
     * Loads the server's resource item by its connection id, lists the children classified as
     * Grader, and converts each child in turn. A child that fails to convert is logged and
     * skipped, and one that converts to null is left out. A failure to load the server or its
     * children is logged and fails the returned Uni.
     */
    @Override
    public Uni<Set<Grader>> getAllGraders(Mutiny.Session session, Farm farm, Server server, ISystems<?, ?> system, UUID... identityToken)
    {
        // farm.getName() is read before any query runs, so a null farm throws here instead of
        // failing the returned Uni.
        log.debug("📋 Getting all graders for farm: {} with session: {}", farm.getName(), session.hashCode());
        // server.getConnection().getId() is evaluated at once, so the server and its connection
        // must both be set before this call.
        return resourceItemService.findByUUID(session, server.getConnection().getId())
                .chain(serverResource -> {
                    String graderClassification = GraderClassifications.Grader.toString();
                    // Each returned relationship links the server resource item to a child under
                    // the Grader classification; the loop below takes the secondary side as the
                    // grader's resource item.
                    return serverResource.findChildren(session, graderClassification, null, system, identityToken);
                })
                .chain(currentGraders -> {
                    // One set is shared by all the steps below. A LinkedHashSet keeps the order
                    // the children arrive in and drops a grader equal to one already added.
                    Set<Grader> graders = new LinkedHashSet<>();
                    // The chain starts from an already resolved Uni of the empty set, so a server
                    // with no grader children yields an empty set, not null.
                    Uni<Set<Grader>> chainedResult = Uni.createFrom().item(graders);
                    
                    for (IRelationshipValue<? extends IResourceItem<?, ? extends IResourceItemQueryBuilder<?, ?>>, ? extends IResourceItem<?, ? extends IResourceItemQueryBuilder<?, ?>>, ?> currentGrader : currentGraders) {
                        // Read into a local variable on each pass, so each deferred step converts
                        // its own child rather than the last one.
                        var graderResource = currentGrader.getSecondary();
                        // Each conversion is chained after the previous one rather than run in
                        // parallel, so only one query is on the session at a time, as a Hibernate
                        // Reactive session must not be used concurrently. With three children the
                        // order is child one, then two, then three.
                        chainedResult = chainedResult.chain(ignored -> {
                            return toGrader(session, farm, server, graderResource, system, identityToken)
                                    .onItem().invoke(g -> {
                                        // toGrader yields null for a null resource item, for a
                                        // resource item with no classification row, and for values
                                        // that fail to parse; such graders are not added.
                                        if (g != null) {
                                            graders.add(g);
                                        }
                                    })
                                    .onFailure().recoverWithItem(() -> {
                                        log.warn("⚠️ Invalid grader: {}", currentGrader.getValue());
                                        return null;
                                    })
                                    .map(g -> graders);
                        });
                    }
                    
                    return chainedResult
                            .onItem().invoke(result -> log.info("✅ Retrieved {} graders for farm: {}",
                                                                      result.size(), farm.getName()));
                })
                .onFailure().invoke(error -> log.error("❌ Error retrieving graders for farm: {}",
                                                       farm.getName(), error));
    }

    /**
     * Creates a grader resource item, then adds each setting as its own classification in a fixed
     * order, each call chained after the previous one; a failure at any step skips the rest and
     * fails the returned Uni after logging. Serial, module and firmware go through nullToEmpty and
     * are stored as empty text when unset. The weights, filter, display modes, waste tare and
     * signal use plain concatenation, so a null getter result would be stored as "null", which
     * toGrader fails to parse, leaving no grader. The caller's Grader object is returned.
     */
    @Override
    public Uni<Grader> createGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName,
                                   PackingShed packingShed, Server server,
                                   Integer graderNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Creating grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());

        // graderNumber overrides whatever number the grader held, and this value becomes the text
        // passed to create and the GraderStationNumber classification that findGrader searches.
        grader.setGraderNumber(graderNumber);
        // The grader's id is passed to create along with the type name and the station number as
        // text. updateGrader and the checksum lookups later load the resource item by
        // grader.getId(), so that id must match the created item for them to find it.
        return resourceItemService.create(session,
                                    GraderMasterResourceItemTypes.Grader.toString(),
                                    grader.getId(), "" + grader.getGraderNumber(),
                                    system, identityToken)
                .chain(resourceItem -> {
                    log.debug("Created resource item for grader: {}", graderNumber);
                    // Concatenating with "" turns each value into text and a null into the word
                    // "null". For example grader number 3 is stored as "3", and an unset status as
                    // "null", which toGrader treats as no status.
                    return resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStationNumber,
                            "" + grader.getGraderNumber(), system, identityToken)
                            .chain(()->resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStatus,
                                    "" + grader.getStatus(), system, identityToken))
                            .chain(() -> {
                                // The four time fields are written only when set. A grader created
                                // without them has no such classification, and toGrader leaves
                                // them unset.
                                if (grader.getLastClearedTime() != null) {
                                    // ISO_DATE_TIME applied to a LocalDateTime gives text with no
                                    // offset, the form LocalDateTime.parse in toGrader reads back.
                                    return resourceItem.addOrReuseClassification(session,
                                            GraderClassifications.GraderLastClearedTime,
                                            "" + grader.getLastClearedTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                // A completed void Uni lets the next step run when this time is
                                // unset.
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getLastStatsTime() != null) {
                                    return resourceItem.addOrReuseClassification(session,
                                            GraderClassifications.GraderLastStatsTime,
                                            "" + grader.getLastStatsTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getLastAckTime() != null) {
                                    return resourceItem.addOrReuseClassification(session,
                                            GraderClassifications.GraderLastAckTime,
                                            "" + grader.getLastAckTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getIdleSinceTime() != null) {
                                    return resourceItem.addOrReuseClassification(session,
                                            GraderClassifications.GraderIdleSinceTime,
                                            "" + grader.getIdleSinceTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight1,
                                    "" + grader.getStandardWeight1(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight2,
                                    "" + grader.getStandardWeight2(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight3,
                                    "" + grader.getStandardWeight3(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight4,
                                    "" + grader.getStandardWeight4(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight5,
                                    "" + grader.getStandardWeight5(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight6,
                                    "" + grader.getStandardWeight6(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStandardWeight7,
                                    "" + grader.getStandardWeight7(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderFilter,
                                    "" + grader.getFilter(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStatsDisplay,
                                    "" + grader.getStatsDisplayMode(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderStyleDisplay,
                                    "" + grader.getStyle(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderWasteTare,
                                    "" + grader.getWasteTare(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderSignalStrength,
                                    "" + grader.getSignal(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderSerial,
                                    "" + Strings.nullToEmpty(grader.getSerial()), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderModule,
                                    "" + Strings.nullToEmpty(grader.getModule()), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderFirmware,
                                    "" + Strings.nullToEmpty(grader.getFirmware()), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    GraderClassifications.GraderEnabled,
                                    "" + grader.isEnabled(), system, identityToken))
                            .map(ignored -> {
                                grader.setId(grader.getId());
                                // The Grader passed in is returned, not a copy read back from the
                                // store.
                                return grader;
                            });
                })
                .onItem().invoke(createdGrader -> log.info("✅ Created grader: {} for farm: {}", graderNumber, farmName))
                .onFailure().invoke(error -> log.error("❌ Error creating grader: {} for farm: {}", graderNumber, farmName, error));
    }

    /**
     * Loads the grader's resource item by grader.getId() and writes every setting with
     * addOrUpdateClassification in the same order as createGrader, then passes the grader through
     * updateCache. graderNumber is used only in log messages; the stored station number comes from
     * grader.getGraderNumber(). Serial, module and firmware are concatenated directly here, so an
     * unset value is written as the text "null" rather than the empty text createGrader stores.
     * The lookup and every write share one onFailure, which logs and lets the failure through.
     */
    @Override
    public Uni<Grader> updateGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName,
                                   PackingShed packingShed, Server server,
                                   Integer graderNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Updating grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());
        // All writes sit inside this lambda, so each uses the same loaded resource item and starts
        // only after the previous write completes.
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderRI -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStationNumber,
                                (String) null, "" + grader.getGraderNumber(), system, identityToken)
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStatus,
                                (String) null, "" + grader.getStatus(), system, identityToken))
                        .chain(() -> {
                            // As in createGrader, a time is written only when set, so a time
                            // cleared on the grader keeps its earlier stored value and toGrader
                            // will still read that old time.
                            if (grader.getLastClearedTime() != null) {
                                return graderRI.addOrUpdateClassification(session,
                                        GraderClassifications.GraderLastClearedTime,
                                        (String) null, "" + grader.getLastClearedTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                            }
                            return Uni.createFrom().voidItem();
                        })
                        .chain(() -> {
                            if (grader.getLastStatsTime() != null) {
                                return graderRI.addOrUpdateClassification(session,
                                        GraderClassifications.GraderLastStatsTime,
                                        (String) null, "" + grader.getLastStatsTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                            }
                            return Uni.createFrom().voidItem();
                        })
                        .chain(() -> {
                            if (grader.getLastAckTime() != null) {
                                return graderRI.addOrUpdateClassification(session,
                                        GraderClassifications.GraderLastAckTime,
                                        (String) null, "" + grader.getLastAckTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                            }
                            return Uni.createFrom().voidItem();
                        })
                        .chain(() -> {
                            if (grader.getIdleSinceTime() != null) {
                                return graderRI.addOrUpdateClassification(session,
                                        GraderClassifications.GraderIdleSinceTime,
                                        (String) null, "" + grader.getIdleSinceTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                            }
                            return Uni.createFrom().voidItem();
                        })
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight1,
                                (String) null, "" + grader.getStandardWeight1(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight2,
                                (String) null, "" + grader.getStandardWeight2(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight3,
                                (String) null, "" + grader.getStandardWeight3(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight4,
                                (String) null, "" + grader.getStandardWeight4(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight5,
                                (String) null, "" + grader.getStandardWeight5(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight6,
                                (String) null, "" + grader.getStandardWeight6(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStandardWeight7,
                                (String) null, "" + grader.getStandardWeight7(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderFilter,
                                (String) null, "" + grader.getFilter(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStatsDisplay,
                                (String) null, "" + grader.getStatsDisplayMode(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderStyleDisplay,
                                (String) null, "" + grader.getStyle(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderWasteTare,
                                (String) null, "" + grader.getWasteTare(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderSignalStrength,
                                (String) null, "" + grader.getSignal(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderSerial,
                                (String) null, "" + grader.getSerial(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderModule,
                                (String) null, "" + grader.getModule(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderFirmware,
                                (String) null, "" + grader.getFirmware(), system, identityToken))
                        .chain(() -> graderRI.addOrUpdateClassification(session,
                                GraderClassifications.GraderEnabled,
                                (String) null, "" + grader.isEnabled(), system, identityToken))
                        .chain(() -> updateCache(session, farmName, farm, packshedName, graderNumber, grader, system, identityToken))
                        .map(updatedGrader -> {
                            // updatedGrader is whatever updateCache yields, which in this class is
                            // the same grader passed in.
                            log.info("✅ Updated grader: {} for farm: {}", graderNumber, farmName);
                            return updatedGrader;
                        }))
                .onFailure().invoke(error -> log.error("❌ Error updating grader: {} for farm: {}", graderNumber, farmName, error));
    }

    /**
     * Searches grader resource items by the GraderStationNumber classification holding the text of
     * graderNumber, for example 7 as "7", then converts the match with toGrader. The search uses
     * only the type, the classification, the number and the system; farm is used afterwards, when
     * toGrader copies pack instruction checksums onto it.
     */
    @Override
    public Uni<Grader> findGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName,
                                 PackingShed packingShed, Server server,
                                 Integer graderNumber, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Finding grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());
        // A null graderNumber is searched for as the text "null".
        return resourceItemService.findByClassification(session, GraderMasterResourceItemTypes.Grader.toString(),
                        GraderClassifications.GraderStationNumber.toString(),
                        "" + graderNumber, system, identityToken)
                .chain(byClassification -> {
                    // A null match yields a null item rather than a failure, so callers must check
                    // the result for null; a failing lookup goes to the onFailure below instead.
                    if (byClassification == null) {
                        log.warn("⚠️ No grader found with number: {} for farm: {}", graderNumber, farmName);
                        return Uni.createFrom().nullItem();
                    }

                    return toGrader(session, farm, server, byClassification, system, identityToken);
                })
                .onItem().invoke(grader -> {
                    // toGrader can also yield null for a row that fails to parse, so success is
                    // logged only for a non-null grader.
                    if (grader != null) {
                        log.info("✅ Found grader: {} for farm: {}", graderNumber, farmName);
                    }
                })
                .onFailure().invoke(error -> log.error("❌ Error finding grader: {} for farm: {}", graderNumber, farmName, error));
    }

    /**
     * Uses only the id of graderWithRI: it reloads that resource item and hands it to the
     * conversion below. stationNumber and farmName appear only in the log, and packshedName and
     * packingShed are not read.
     */
    @Override
    public Uni<Grader> toGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName,
                                PackingShed packingShed, Server server,
                                Integer stationNumber, Grader graderWithRI, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting to grader: {} for farm: {} with session: {}", stationNumber, farmName, session.hashCode());
        return resourceItemService.findByUUID(session, graderWithRI.getId()).chain(resourceItem -> {
            return toGrader(session, farm, server, resourceItem, system, identityToken);
        });
    }

    /**
     * Turns one grader resource item into a Grader and then records its pack instruction checksums
     * on farm. A null resource item, an empty pivot result or any parse error gives a null item,
     * not a failure. The checksum lookups recover to empty maps on error, so a failure reaching
     * the final onFailure comes from the pivot query or the farm updates.
     */
    @Override
    public Uni<Grader> toGrader(Mutiny.Session session, Farm farm, Server server, IResourceItem<?, ?> graderRI,
                                ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting resource item to grader for farm: {} with session: {}", farm.getName(), session.hashCode());
        
        // getAllGraders and findGrader both accept a null item and treat it as no grader.
        if (graderRI == null) {
            log.warn("⚠️ Cannot convert null resource item to grader");
            return Uni.createFrom().nullItem();
        }
        // The pivot is asked for this resource item's GraderStationNumber followed by twenty-one
        // more classification names. The code below reads the station number from row index 1 and
        // each following name from the next index, status at 2 through enabled at 22, so this name
        // list and those indexes must change together.
        return ((IResourceItemQueryBuilder)graderRI.builder(session)).getClassificationsValuePivot(session,
                        GraderClassifications.GraderStationNumber.toString(), graderRI.getId().toString(), system, identityToken,
                        GraderClassifications.GraderStatus.toString(),
                        GraderClassifications.GraderLastClearedTime.toString(),
                        GraderClassifications.GraderLastStatsTime.toString(),
                        GraderClassifications.GraderLastAckTime.toString(),
                        GraderClassifications.GraderIdleSinceTime.toString(),
                        GraderClassifications.GraderStandardWeight1.toString(),
                        GraderClassifications.GraderStandardWeight2.toString(),
                        GraderClassifications.GraderStandardWeight3.toString(),
                        GraderClassifications.GraderStandardWeight4.toString(),
                        GraderClassifications.GraderStandardWeight5.toString(),
                        GraderClassifications.GraderStandardWeight6.toString(),
                        GraderClassifications.GraderStandardWeight7.toString(),
                        GraderClassifications.GraderFilter.toString(),
                        GraderClassifications.GraderStatsDisplay.toString(),
                        GraderClassifications.GraderStyleDisplay.toString(),
                        GraderClassifications.GraderWasteTare.toString(),
                        GraderClassifications.GraderSignalStrength.toString(),
                        GraderClassifications.GraderSerial.toString(),
                        GraderClassifications.GraderModule.toString(),
                        GraderClassifications.GraderFirmware.toString(),
                        GraderClassifications.GraderEnabled.toString())
                .map(values -> {
                    // An empty result means no classification row for this resource item.
                    if (values.isEmpty()) {
                        log.warn("⚠️ No classification values found for grader");
                        return null;
                    }

                    Grader grader = new Grader();
                    // Only the first row is read; any further rows are ignored.
                    Object[] row = values.get(0);

                    // A missing status or time column (row[2] to row[6]) leaves that field unset.
                    // Any other missing column (toString on null) or any badly formatted value,
                    // status and times included, drops the whole grader. The error is logged and
                    // null is returned, so callers see "no grader" rather than a failure.
                    try{
                        // The station number must parse as an int; empty text or "null" throws
                        // NumberFormatException, which the catch below turns into a null grader.
                        grader.setGraderNumber(Integer.parseInt(row[1].toString()));
                        // A grader created without a status stores "null", and one without times has no
                        // time classifications: both read back as unset.
                        if (row[2] != null && !"null".equals(row[2].toString())) grader.setStatus(GraderStatus.valueOf(row[2].toString()),true);
                        // LocalDateTime.parse accepts the offset-free text createGrader and
                        // updateGrader write; text carrying an offset or zone throws and drops the
                        // whole grader.
                        if (row[3] != null) grader.setLastClearedTime(LocalDateTime.parse(row[3].toString()));
                        if (row[4] != null) grader.setLastStatsTime(LocalDateTime.parse(row[4].toString()));
                        if (row[5] != null) grader.setLastAckTime(LocalDateTime.parse(row[5].toString()));
                        if (row[6] != null) grader.setIdleSinceTime(LocalDateTime.parse(row[6].toString()));
                        // Each weight must parse as a double; stored text "null" or empty text
                        // throws and drops the whole grader.
                        grader.setStandardWeight1(Double.parseDouble(row[7].toString()));
                        grader.setStandardWeight2(Double.parseDouble(row[8].toString()));
                        grader.setStandardWeight3(Double.parseDouble(row[9].toString()));
                        grader.setStandardWeight4(Double.parseDouble(row[10].toString()));
                        grader.setStandardWeight5(Double.parseDouble(row[11].toString()));
                        grader.setStandardWeight6(Double.parseDouble(row[12].toString()));
                        grader.setStandardWeight7(Double.parseDouble(row[13].toString()));
                        // Integer.parseInt rejects decimal text, so "3" parses but "3.0" drops the
                        // whole grader.
                        grader.setFilter(Integer.parseInt(row[14].toString()));
                        grader.setStatsDisplayMode(Integer.parseInt(row[15].toString()));
                        grader.setStyle(Integer.parseInt(row[16].toString()));
                        grader.setWasteTare(Double.parseDouble(row[17].toString()));
                        grader.setSignal(Integer.parseInt(row[18].toString()));
                        // Serial, module and firmware are taken as stored: a grader created with
                        // none reads back empty text, while one updated with none reads back
                        // "null".
                        grader.setSerial(row[19].toString());
                        grader.setModule(row[20].toString());
                        grader.setFirmware(row[21].toString());
                        // Boolean.parseBoolean never throws: any text but "true" in any letter
                        // case, "null" included, gives false.
                        grader.setEnabled(Boolean.parseBoolean((row[22].toString())));
                        // The id comes from the resource item and is what the checksum lookups
                        // below use to reload it.
                        grader.setId(graderRI.getId());
                    }
                    catch (Exception e)
                    {
                        log.error("❌ Error parsing grader data", e);
                        return null;
                    }
                    log.debug("Converted resource item to grader: {}", grader.getGraderNumber());
                    return grader;
                })
                .chain(grader -> {
                    // A null from the parse step skips both checksum lookups.
                    if (grader == null) {
                        return Uni.createFrom().nullItem();
                    }

                    // After extracting basic grader data, get the material checksums
                    return getGraderMaterialChecksums(session, grader, system, identityToken)
                            .chain(materialChecksums -> {
                                // Get pack instruction checksums
                                return  getGraderPackInstructionChecksums(session, grader, system, identityToken)
                                        .map(packInstructionChecksums -> {
                                            // Record each pack instruction checksum for this grader on the farm's pack instructions
                                            packInstructionChecksums.forEach((key, value) -> {
                                                // Keys are rules record ids.
                                                // addPackInstructionChecksum finds a pack
                                                // instruction's rules record by the pack
                                                // instruction's id, so keys match when the two ids
                                                // are the same; a key with no pack instruction on
                                                // the farm is skipped.
                                                var pi = farm.getPackInstruction(key);
                                                if (pi != null) {
                                                    // This changes the Farm object passed in, so each
                                                    // conversion has this effect on the caller's farm as
                                                    // well as producing a grader.
                                                    pi.addGraderChecksum(grader.getGraderNumber(), value);
                                                }
                                            });

                                            // The material checksums are only counted here; they
                                            // are not kept on the grader or the farm.
                                            log.info("✅ Converted resource item to grader: {} with {} material checksums and {} pack instruction checksums",
                                                    grader.getGraderNumber(), materialChecksums.size(), packInstructionChecksums.size());
                                            return grader;
                                        });
                            });
                })

                .onFailure().invoke(error -> log.error("❌ Error converting resource item to grader", error));
    }

    /**
     * Retrieves material checksums for a grader from product pivot relationships
     * @param session The database session
     * @param grader The grader to get checksums for
     * @param system The system context
     * @param identityToken Security tokens
     * @return A Uni containing a map of Material UUIDs to their checksums
     */
    public Uni<Map<UUID, Integer>> getGraderMaterialChecksums(Mutiny.Session session, Grader grader,
                                                              ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Getting material checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());
        
        // Reloads the grader's resource item by id and asks for products related to it under
        // GraderMaterialChecksum. Any failure, the grader lookup included, is logged and turned
        // into an empty map, so toGrader goes on with zero material checksums instead of failing.
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderRI -> productService.findProductByResourceItem(session, graderRI,
                            GraderClassifications.GraderMaterialChecksum.toString(), null, system, identityToken)
                    .map(productChecksums -> {
                        // Keyed by product id; if two relations name the same product, the later
                        // one replaces the earlier value.
                        Map<UUID, Integer> materialChecksums = new HashMap<>();
                        
                        // Process each product relationship to extract material checksums
                        for (IRelationshipValue<IProduct<?, ?>, IResourceItem<?, ?>, ?> productChecksum : productChecksums) {
                            // The primary side of each relation is the product, whose id becomes
                            // the key, and the relation's number becomes the checksum.
                            materialChecksums.put(productChecksum.getPrimary().getId(),
                                    productChecksum.getValueAsNumber());
                        }
                        
                        log.debug("Retrieved {} material checksums for grader: {}",
                                materialChecksums.size(), grader.getGraderNumber());
                        return materialChecksums;
                    }))
                .onFailure().invoke(error ->
                        log.error("❌ Error getting material checksums for grader: {}",
                                grader.getGraderNumber(), error))
                .onFailure().recoverWithItem(new HashMap<>());
    }

    /**
     * Retrieves pack instruction checksums for a grader from rules pivot relationships
     * @param session The database session
     * @param grader The grader to get checksums for
     * @param system The system context
     * @param identityToken Security tokens
     * @return A Uni containing a map of PackInstruction UUIDs to their checksums
     */
    public Uni<Map<UUID, Integer>> getGraderPackInstructionChecksums(Mutiny.Session session, Grader grader,
                                                                     ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Getting pack instruction checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        // Same pattern against rules under GraderPackInstructionChecksum, the classification
        // addPackInstructionChecksum writes, so this reads back what that method stores. Failures
        // are logged and give an empty map.
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderRI -> rulesService.findRulesByResourceItem(session, graderRI,
                            GraderClassifications.GraderPackInstructionChecksum.toString(), null, system, identityToken)
                    .map(ruleChecksums -> {
                        Map<UUID, Integer> packInstructionChecksums = new HashMap<>();

                        // Process each rules relationship to extract pack instruction checksums
                        for (IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?> ruleChecksum : ruleChecksums) {
                            // The primary side is the rules record; toGrader uses its id to look
                            // up the farm's pack instruction.
                            packInstructionChecksums.put(ruleChecksum.getPrimary().getId(),
                                    ruleChecksum.getValueAsNumber());
                        }

                        log.debug("Retrieved {} pack instruction checksums for grader: {}",
                                packInstructionChecksums.size(), grader.getGraderNumber());
                        return packInstructionChecksums;
                    }))
                .onFailure().invoke(error ->
                        log.error("❌ Error getting pack instruction checksums for grader: {}",
                                grader.getGraderNumber(), error))
                .onFailure().recoverWithItem(new HashMap<>());
    }

    /**
     * Retrieves pack group checksums for a grader from rules pivot relationships
     * @param session The database session
     * @param grader The grader to get checksums for
     * @param system The system context
     * @param identityToken Security tokens
     * @return A Uni containing a map of rules UUIDs to their pack group checksums
     */
    public Uni<Map<UUID, Integer>> getGraderPackGroupInstructionChecksums(Mutiny.Session session, Grader grader,
                                                                     ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Getting pack group instruction checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        // Same pattern as the pack instruction lookup but under GraderPackGroupChecksum; failures
        // are logged and give an empty map.
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderRI -> rulesService.findRulesByResourceItem(session, graderRI,
                            GraderClassifications.GraderPackGroupChecksum.toString(), null, system, identityToken)
                    .map(ruleChecksums -> {
                        Map<UUID, Integer> packGroupChecksums = new HashMap<>();

                        // Process each rules relationship to extract pack group checksums
                        for (IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?> ruleChecksum : ruleChecksums) {
                            // If two relations name the same rules record, the later one replaces
                            // the earlier value.
                            packGroupChecksums.put(ruleChecksum.getPrimary().getId(),
                                    ruleChecksum.getValueAsNumber());
                        }

                        log.debug("Retrieved {} pack group instruction checksums for grader: {}",
                                packGroupChecksums.size(), grader.getGraderNumber());
                        return packGroupChecksums;
                    }))
                .onFailure().invoke(error ->
                        log.error("❌ Error getting pack group instruction checksums for grader: {}",
                                grader.getGraderNumber(), error))
                .onFailure().recoverWithItem(new HashMap<>());
    }


    /**
     * Material checksums are not stored; the grader is returned unchanged
     * @param session The database session
     * @param grader The grader
     * @param material The material
     * @param checksum The checksum value
     * @param system The system context
     * @param identityToken Security tokens
     * @return A Uni containing the grader
     */
    @Override
    public Uni<Grader> addMaterialChecksum(Mutiny.Session session, Farm farm, Grader grader, Material material,
                                          Integer checksum, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Adding material checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());


        // The Uni resolves at once to the grader argument, so chaining after this adds no database
        // work.
        return Uni.createFrom().item(grader);
    }

    /**
     * Puts the checksum, under the grader's station number, into the map that
     * group.getGraderChecksums() returns; for the same number a later call replaces the earlier
     * value. No write goes through the session, and the Uni resolves at once to the grader passed
     * in.
     */
    @Override
    public Uni<Grader> addPackGroupChecksum(Mutiny.Session session, Farm farm, Grader grader, PackInstructionGroup group,
                                            Integer checksum, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Adding pack group checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        var ps = farm.getSystemPackingShed();
        var ps_g = ps.getGrader(grader.getGraderNumber());
        group.getGraderChecksums().put(grader.getGraderNumber(),
                checksum);
        return Uni.createFrom().item(grader);
    }

    /**
     * Adds a pack instruction checksum for a grader by creating a rules pivot relationship
     * @param session The database session
     * @param farm The farm context
     * @param grader The grader
     * @param packInstruction The pack instruction
     * @param checksum The checksum value
     * @param system The system context
     * @param identityToken Security tokens
     * @return A Uni containing the updated grader
     */
    @Override
    public Uni<Grader> addPackInstructionChecksum(Mutiny.Session session, Farm farm, Grader grader,
                                                 PackInstruction packInstruction, Integer checksum,
                                                 ISystems<?, ?> system, UUID... identityToken) {
        // Persists the checksum as a relation between the pack instruction's rules record and the
        // grader's resource item, then records it on the in-memory pack instruction and passes the
        // grader through updateCache. A failure anywhere is logged and fails the returned Uni.
        log.debug("📋 Adding pack instruction checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        // item with a supplier runs the supplier only when the Uni is subscribed; the supplier
        // returns a Uni for the rules record, so the item passed on is itself a Uni, awaited
        // inside the chain below.
        return Uni.createFrom()
                .item(() -> {
                    // When the pack instruction has no loaded rules record but has an id, the
                    // record is fetched by that id and a NoResultException becomes a null record;
                    // otherwise the value of getDb is used as is.
                    if (packInstruction.getDb(session) == null && packInstruction.getId() != null) {
                        // Try to find the pack instruction by id if it's not already resolved
                        return rulesService.find(session, packInstruction.getId())
                                .onFailure(NoResultException.class)
                                .recoverWithNull();
                    }
                    return packInstruction.getDb(session);
                })
                .flatMap(piRulesUni -> {
                    // The grader's resource item is loaded first and the rules Uni is awaited
                    // after it, so the two lookups run one after the other on the session.
                    return  resourceItemService
                            .findByUUID(session, grader.getId())
                            .chain(resourceItem -> {
                                return piRulesUni.chain(piRules -> {
                                    // The checksum is stored as text, for example 42 as "42",
                                    // under GraderPackInstructionChecksum;
                                    // getGraderPackInstructionChecksums reads it back as a number
                                    // keyed by this rules record's id.
                                    return piRules
                                            .addOrUpdateResourceItem(session,
                                                    GraderClassifications.GraderPackInstructionChecksum.toString(),
                                                    resourceItem,
                                                    null,
                                                    "" + checksum,
                                                    system, identityToken)
                                            .map(ignored -> {
                                                // The in-memory checksum is added only after the
                                                // write succeeds. This map returns the Uni from
                                                // updateCache, and the flatMap that follows unwraps
                                                // it so the result is the grader.
                                                packInstruction.addGraderChecksum(grader.getGraderNumber(), checksum);
                                                // The packing shed is the one whose id
                                                // getSystemPackingShedId returns; its name is passed
                                                // to updateCache.
                                                var ps = farm.getPackingShed(getSystemPackingShedId());
                                                return updateCache(session, farm.getName(), farm, ps.getName(), grader.getGraderNumber(), grader, system, identityToken);
                                            }).flatMap(uni->uni);
                                });
                            });
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error adding pack instruction checksum for grader: {}",
                                grader.getGraderNumber(), error));
    }




    /**
     * No cache is held in this class, so removal has no effect beyond the log and completes at
     * once.
     */
    @Override
    public Uni<Void> removeFromCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Removing grader: {} from cache for farm: {} with session: {}", stationNumber, farmName, session.hashCode());
        return Uni.createFrom().voidItem();
    }

    /**
     * Returns the grader as given; updateGrader and addPackInstructionChecksum both end with this
     * call, so their result is the caller's own Grader object.
     */
    @Override
    public Uni<Grader> updateCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Updating cache for grader: {} for farm: {} with session: {}", stationNumber, farmName, session.hashCode());
        return Uni.createFrom().item(grader);
    }
}
