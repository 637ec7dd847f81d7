/*
 * Stores a farm Block as an involved party carrying name types and classification values, and
 * rebuilds Block objects from those records. createBlock finds or creates the party by the block's
 * id, writes each value in a fixed order, then links the party under the farm's party with the
 * block number as the link value. updateBlock rewrites the same values and that link value.
 * findBlock looks the link up by block number, and toBlock reads every value back with one native
 * SQL query. All work runs as chained Uni steps on the caller's single Mutiny session, so each
 * database call starts only after the previous one has finished.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.BlockClassifications;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.services.IBlockService;
import za.co.pelbeto.server.services.IFarmService;

import static za.co.pelbeto.server.dbfields.BlockClassifications.*;

/**
 * One shared instance serves every caller; the only fields are injected services, so no per-call
 * state is kept between requests.
 */
@Singleton
@Log4j2
public class BlockService implements IBlockService<BlockService>, IUWESystem {

    /**
     * Used by createBlock to look up a block's party by id and to create it when the lookup yields
     * null.
     */
    @Inject
    private IInvolvedPartyService<?> involvedPartyService;

    @Inject
    private IFarmService<?> farmService;

    /**
     * Used by findBlock to resolve the BlockClassifications entry whose name is the relationship
     * type of the farm-to-block links.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Mutates the passed block and returns that same instance once every write and the farm link
     * have completed. The blockNumber and farmName arguments only feed log messages; every stored
     * value is read from block itself.
     */
    @Override
    public Uni<Block> createBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block block, ISystems<?, ?> system, UUID... identityToken) {
        // Logging the session hash lets log lines from the same reactive session be matched to
        // each other.
        log.debug("📋 Creating block: {} for farm: {} with session: {}", blockNumber, farmName, session.hashCode());

        // The farm, id and file number are set on the block before the chain runs, so they stay on
        // the object even if a later step fails.
        block.setFarm(farm);
        // A missing id is generated here; that id then becomes the party id passed to findByID and
        // create.
        if(block.getId() == null)
            block.setId(UUID.randomUUID());
        // Both null and 0 count as unset; for example a block arriving with file number 0 takes
        // whatever farm.getNextBlockFileNumber() returns, and that number is later written as the
        // BlockFileNumber classification.
        if(block.getFileNumber() == null || block.getFileNumber() == 0)
            block.setFileNumber(farm.getNextBlockFileNumber());

        // The identifying pair uses the block's own number rather than the blockNumber argument,
        // so the two must agree if the party is to be found by number elsewhere.
        Pair<String, String> pair = Pair.of(GraderIdentificationTypes.Block.toString(), block.getBlockNumber());

        // Looking the party up by the block id first means that calling createBlock again with the
        // same id reuses the existing party instead of creating a second one.
        return involvedPartyService.findByID(session, block.getId())
                .chain(existing -> {
                    // A non-null result short-circuits creation, and the following name types and
                    // classifications then go through add and addOrReuse calls on the existing
                    // party.
                    if (existing != null) {
                        log.debug("♻️ Involved party already exists for block ID: {}, reusing.", block.getId());
                        // The existing party is wrapped so both branches give the next step the
                        // same Uni shape.
                        return Uni.createFrom().item(existing);
                    }
                    // Only reached when no party has the block's id; the new party gets exactly
                    // that id, which keeps block id and party id equal for later lookups.
                    return involvedPartyService.create(session, system, block.getId(), pair, false, identityToken);
                })
                .chain(ipBlock ->
                        ipBlock.addInvolvedPartyNameType(session, NameTypes.FirstNameType, "" + (block.getPlantYear() != null ? block.getPlantYear() : 0), system, identityToken)
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.SurnameType, "", system, identityToken))
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.PreferredNameType, block.getBlockNumber() != null ? block.getBlockNumber() : "", system, identityToken))
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.CommonNameType, block.getName() != null && !block.getName().isBlank() ? block.getName() : (block.getBlockNumber() != null ? block.getBlockNumber() : ""), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockNumber, block.getBlockNumber() != null ? block.getBlockNumber() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockYear, "" + (block.getYear() != null ? block.getYear() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockPlantYear, "" + (block.getPlantYear() != null ? block.getPlantYear() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockVariety, block.getVariety() != null ? block.getVariety() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockRootStock, block.getRootStock() != null ? block.getRootStock() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockBetweenRow, "" + (block.getBetweenRow() != null ? block.getBetweenRow() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockInRow, "" + (block.getInRow() != null ? block.getInRow() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockTotalStock, "" + (block.getTotalStocks() != null ? block.getTotalStocks() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockArea, "" + (block.getArea() != null ? block.getArea() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockWateringSystem, block.getWateringSystem() != null ? block.getWateringSystem() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockShade, block.getShade() != null ? block.getShade() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockBerryWeight, "" + block.getBerryWeight(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockLowLimit, "" + block.getLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockHighLimit, "" + block.getHighLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockTareLowLimit, "" + block.getTareLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockTareHighLimit, "" + block.getTareHighLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockLockoutLowLimit, "" + block.getLockoutLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockLockoutDelay, "" + block.getLockoutDelay(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockBerrySizeLow, "" + block.getBerrySizeLow(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockBerrySizeHigh, "" + block.getBerrySizeHigh(), system, identityToken))
                                .chain(() -> ipBlock.addOrReuseClassification(session, BlockFileNumber, "" + (block.getFileNumber() != null ? block.getFileNumber() : 0), system, identityToken))
                                .chain(() -> farm.getInvolvedParty(session)
                                        .chain(farmIp -> farmIp.addChild(session, ipBlock, BlockClassifications.toString(), block.getBlockNumber(), system, identityToken)))
                                .map(result -> {
                                    // Runs only after every classification write and the farm link
                                    // have succeeded, so a failure anywhere in the chain leaves
                                    // the farm's in-memory block set unchanged.
                                    farm.addBlock(block);
                                    // Reaching this log line means the block party exists, carries
                                    // all its values, and is linked to the farm.
                                    log.info("✅ Created block: {} with ID: {}", block.getBlockNumber(), block.getId());
                                    // The link result is discarded; callers get back the same
                                    // block object they passed in, now carrying its farm, id and
                                    // file number.
                                    return block;
                                })
                )
                .onFailure().invoke(error -> log.error("❌ Error creating block: {} for farm: {}", blockNumber, farmName, error));
    }

    /**
     * Rewrites the name types and classifications of a block whose party already exists, then sets
     * the farm link's value to the block's current number. No party is created here, and
     * block.getId() must be non-null because the link search compares it with each link's
     * secondary id.
     */
    @Override
    public Uni<Block> updateBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block block, ISystems<?, ?> system, UUID... identityToken) {
        // As in createBlock, blockNumber and farmName are used only for logging; the stored values
        // come from block.
        log.debug("📋 Updating block: {} for farm: {} with session: {}", blockNumber, farmName, session.hashCode());

        // Unlike createBlock, the block is attached to the farm before any database write, so the
        // farm holds it even if a later step fails.
        block.setFarm(farm);
        farm.addBlock(block);

        // Each addOrUpdateClassification call takes a (String) null argument; the cast picks the
        // overload whose extra parameter is a String. The farm link step asks for every
        // BlockClassifications child of the farm, since the value filter is null, keeps the first
        // link whose secondary id equals the block id, and sets its value to the new block number.
        // If no link matches, an empty void item lets the chain finish without writing anything.
        return block.getInvolvedParty(session)
                .chain(ipBlock ->
                        ipBlock.addInvolvedPartyNameType(session, NameTypes.FirstNameType, "" + (block.getPlantYear() != null ? block.getPlantYear() : 0), system, identityToken)
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.SurnameType, "", system, identityToken))
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.PreferredNameType, block.getBlockNumber() != null ? block.getBlockNumber() : "", system, identityToken))
                                .chain(() -> ipBlock.addInvolvedPartyNameType(session, NameTypes.CommonNameType, block.getName() != null && !block.getName().isBlank() ? block.getName() : (block.getBlockNumber() != null ? block.getBlockNumber() : ""), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockNumber, (String) null, block.getBlockNumber() != null ? block.getBlockNumber() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockYear, (String) null, "" + (block.getYear() != null ? block.getYear() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockPlantYear, (String) null, "" + (block.getPlantYear() != null ? block.getPlantYear() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockVariety, (String) null, block.getVariety() != null ? block.getVariety() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockRootStock, (String) null, block.getRootStock() != null ? block.getRootStock() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockBetweenRow, (String) null, "" + (block.getBetweenRow() != null ? block.getBetweenRow() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockInRow, (String) null, "" + (block.getInRow() != null ? block.getInRow() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockTotalStock, (String) null, "" + (block.getTotalStocks() != null ? block.getTotalStocks() : 0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockArea, (String) null, "" + (block.getArea() != null ? block.getArea() : 0.0), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockWateringSystem, (String) null, block.getWateringSystem() != null ? block.getWateringSystem() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockShade, (String) null, block.getShade() != null ? block.getShade() : "", system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockBerryWeight, (String) null, "" + block.getBerryWeight(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockLowLimit, (String) null, "" + block.getLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockHighLimit, (String) null, "" + block.getHighLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockTareLowLimit, (String) null, "" + block.getTareLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockTareHighLimit, (String) null, "" + block.getTareHighLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockLockoutLowLimit, (String) null, "" + block.getLockoutLowLimit(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockLockoutDelay, (String) null, "" + block.getLockoutDelay(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockBerrySizeLow, (String) null, "" + block.getBerrySizeLow(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockBerrySizeHigh, (String) null, "" + block.getBerrySizeHigh(), system, identityToken))
                                .chain(() -> ipBlock.addOrUpdateClassification(session, BlockFileNumber, (String) null, "" + (block.getFileNumber() != null ? block.getFileNumber() : 0), system, identityToken))
                                // The farm link carries the block number that findBlock looks for,
                                // so it takes the new number too.
                                .chain(() -> farm.getInvolvedParty(session)
                                        .chain(farmIp -> farmIp.findChildren(session, BlockClassifications.toString(), null, system, identityToken)))
                                .chain(links -> links.stream()
                                        .filter(link -> block.getId().equals(link.getSecondary().getId()))
                                        .findFirst()
                                        .map(link -> link.setValue(block.getBlockNumber()).update(session, system, identityToken).replaceWithVoid())
                                        .orElse(Uni.createFrom().voidItem()))
                                .map(result -> {
                                    // The value coming from the link step is ignored; the method
                                    // always returns the same block object it was given.
                                    log.info("✅ Updated block: {} with ID: {}", block.getBlockNumber(), block.getId());
                                    return block;
                                })
                )
                .onFailure().invoke(error -> log.error("❌ Error updating block: {} for farm: {}", blockNumber, farmName, error));
    }

    /**
     * Yields null rather than failing when the farm has no link carrying this block number;
     * callers must handle a null item.
     */
    @Override
    public Uni<Block> findBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, ISystems<?, ?> system, UUID... identityToken) {
        // This line runs when findBlock is called, while the database work runs only when the
        // returned Uni is subscribed; getAllBlocks relies on that difference.
        log.debug("📋 Finding block: {} for farm: {} with session: {}", blockNumber, farmName, session.hashCode());

        // The classification is resolved first so that its name, rather than a literal, is the
        // relationship type passed to findChildren, narrowed to links whose value equals
        // blockNumber.
        return classificationService.find(session, BlockClassifications, system, identityToken)
                .chain(classification -> farm.getInvolvedParty(session)
                        .chain(involvedParty -> involvedParty.findChildren(session, classification.getName(), blockNumber, system, identityToken)))
                .chain(children -> {
                    // An empty list means the farm has no link with that value, and the method
                    // ends with a null item.
                    if (children.isEmpty()) {
                        log.info("⚠️ Block not found: {} for farm: {}", blockNumber, farmName);
                        // A null item travels on through onItem, which is why the invoke further
                        // down checks for null before logging.
                        return Uni.createFrom().nullItem();
                    }
                    // Only the first matching link is used when several carry the same number. The
                    // link's secondary side is fetched through the session before its id is read.
                    return session.fetch(children.get(0).getSecondary())
                            .chain(blockIp -> {
                                // The new Block starts with only an id; toBlock uses that id to
                                // reach the party and fills every other field from stored
                                // classifications.
                                Block block = new Block();
                                block.setId((UUID) blockIp.getId());
                                // The farm is passed along so the rebuilt block points to the same
                                // farm object the caller holds.
                                return toBlock(session, farmName, farm, blockNumber, block, system, identityToken);
                            });
                })
                .onItem().invoke(foundBlock -> {
                    // Not-found results arrive here as null, so the success log only fires for
                    // real blocks.
                    if (foundBlock != null) {
                        log.info("✅ Found block: {} with ID: {}", blockNumber, foundBlock.getId());
                    }
                })
                .onFailure().invoke(error -> log.error("❌ Error finding block: {} for farm: {}", blockNumber, farmName, error));
    }

    /**
     * Lets callers pass any block that can reach its own party; blockNumber and farmName appear
     * only in log output, and all the real work happens in the party-based toBlock overload.
     */
    @Override
    public Uni<Block> toBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block blockWithInvolvedParty, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting to block: {} for farm: {} with session: {}", blockNumber, farmName, session.hashCode());

        // The block supplies its party through getInvolvedParty, and the farm is passed through
        // unchanged.
        return blockWithInvolvedParty.getInvolvedParty(session)
                .chain(involvedParty -> toBlock(session, farm, involvedParty, system, identityToken))
                .onItem().invoke(convertedBlock -> {
                    if (convertedBlock != null) {
                        log.debug("✅ Converted to block: {} with ID: {}", blockNumber, convertedBlock.getId());
                    } else {
                        log.debug("⚠️ Failed to convert to block: {} for farm: {}", blockNumber, farmName);
                    }
                })
                .onFailure().invoke(error -> log.error("❌ Error converting to block: {} for farm: {}", blockNumber, farmName, error));
    }

    /**
     * Builds a fresh Block from a party without touching the party. farm may be null, in which
     * case the returned block has no farm.
     */
    @Override
    public Uni<Block> toBlock(Mutiny.Session session, Farm<?> farm, IInvolvedParty<?, ?> ipBlock, ISystems<?, ?> system, UUID... identityToken) {
        // farm may be null here, so its name is replaced by the text unknown for logging.
        log.debug("📋 Converting involved party to block for farm: {} with session: {}", farm != null ? farm.getName() : "unknown", session.hashCode());

        Block block = new Block();
        // Going through toString lets UUID.fromString accept the party id whatever its declared
        // type, as long as its text is in UUID form.
        block.setId(UUID.fromString(ipBlock.getId().toString()));
        // The block's last-modified time is taken from the party's effective-from date.
        block.setLastModified(ipBlock.getEffectiveFromDate().toLocalDateTime());
        // Leaves the block's farm unset when no farm is given.
        if (farm != null) {
            block.setFarm(farm);
        }

        // The block already holds its id, last-modified time and farm at this point; getBlockData
        // adds the classification values.
        return getBlockData(session, ipBlock, block, system, identityToken);
    }

    /**
     * The query starts from every classification row of the party (cxip_base) and LEFT JOINs one
     * subquery per classification description, so each description becomes one column that is null
     * when the party lacks it. All base rows of one party produce the same joined columns, so
     * LIMIT 1 keeps a single row. If the party has two values for the same description, the row
     * count multiplies and the value returned is whichever row the database yields first.
     */
    private Uni<Block> getBlockData(Mutiny.Session session, IInvolvedParty<?, ?> ipBlock, Block block, ISystems<?, ?> system, UUID... identityToken) {
        // Construct a native SQL query to join the involved party and classifications
        String sql = "SELECT " +
                "c1.classificationvalue as blockNumber, " +
                "c2.classificationvalue as blockYear, " +
                "c3.classificationvalue as blockVariety, " +
                "c4.classificationvalue as blockRootStock, " +
                "c5.classificationvalue as blockBetweenRow, " +
                "c6.classificationvalue as blockInRow, " +
                "c7.classificationvalue as blockTotalStock, " +
                "c8.classificationvalue as blockArea, " +
                "c9.classificationvalue as blockWateringSystem, " +
                "c10.classificationvalue as blockShade, " +
                "c11.classificationvalue as blockBerryWeight, " +
                "c12.classificationvalue as blockLowLimit, " +
                "c13.classificationvalue as blockHighLimit, " +
                "c14.classificationvalue as blockTareLowLimit, " +
                "c15.classificationvalue as blockTareHighLimit, " +
                "c16.classificationvalue as blockLockoutLowLimit, " +
                "c17.classificationvalue as blockLockoutDelay, " +
                "c18.classificationvalue as blockBerrySizeLow, " +
                "c19.classificationvalue as blockBerrySizeHigh, " +
                "c20.classificationvalue as blockFileNumber, " +
                "c21.classificationvalue as blockPlantYear " +
                "FROM classification.classificationxinvolvedparty cxip_base " +
                // Join for each classification desc
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockNumberDesc) c1 ON cxip_base.involvedpartyid = c1.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockYearDesc) c2 ON cxip_base.involvedpartyid = c2.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockVarietyDesc) c3 ON cxip_base.involvedpartyid = c3.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockRootStockDesc) c4 ON cxip_base.involvedpartyid = c4.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockBetweenRowDesc) c5 ON cxip_base.involvedpartyid = c5.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockInRowDesc) c6 ON cxip_base.involvedpartyid = c6.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockTotalStockDesc) c7 ON cxip_base.involvedpartyid = c7.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockAreaDesc) c8 ON cxip_base.involvedpartyid = c8.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockWateringSystemDesc) c9 ON cxip_base.involvedpartyid = c9.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockShadeDesc) c10 ON cxip_base.involvedpartyid = c10.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockBerryWeightDesc) c11 ON cxip_base.involvedpartyid = c11.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockLowLimitDesc) c12 ON cxip_base.involvedpartyid = c12.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockHighLimitDesc) c13 ON cxip_base.involvedpartyid = c13.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockTareLowLimitDesc) c14 ON cxip_base.involvedpartyid = c14.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockTareHighLimitDesc) c15 ON cxip_base.involvedpartyid = c15.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockLockoutLowLimitDesc) c16 ON cxip_base.involvedpartyid = c16.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockLockoutDelayDesc) c17 ON cxip_base.involvedpartyid = c17.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockBerrySizeLowDesc) c18 ON cxip_base.involvedpartyid = c18.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockBerrySizeHighDesc) c19 ON cxip_base.involvedpartyid = c19.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockFileNumberDesc) c20 ON cxip_base.involvedpartyid = c20.involvedpartyid " +
                "LEFT JOIN (SELECT classificationvalue, involvedpartyid FROM classification.classificationxinvolvedparty cxip JOIN classification.classification c ON cxip.classificationid = c.classificationid WHERE c.classificationdesc = :blockPlantYearDesc) c21 ON cxip_base.involvedpartyid = c21.involvedpartyid " +
                "WHERE cxip_base.involvedpartyid = :blockId LIMIT 1";

        // Descriptions are bound as parameters, so matching is by classification description text
        // rather than by classification id. The column order in the SELECT fixes the array
        // positions read below; blockPlantYear is last (index 20) even though createBlock writes
        // it third.
        return session.<Object[]>createNativeQuery(sql)
                .setParameter("blockId", ipBlock.getId())
                .setParameter("blockNumberDesc", BlockNumber.classificationDescription())
                .setParameter("blockYearDesc", BlockYear.classificationDescription())
                .setParameter("blockVarietyDesc", BlockVariety.classificationDescription())
                .setParameter("blockRootStockDesc", BlockRootStock.classificationDescription())
                .setParameter("blockBetweenRowDesc", BlockBetweenRow.classificationDescription())
                .setParameter("blockInRowDesc", BlockInRow.classificationDescription())
                .setParameter("blockTotalStockDesc", BlockTotalStock.classificationDescription())
                .setParameter("blockAreaDesc", BlockArea.classificationDescription())
                .setParameter("blockWateringSystemDesc", BlockWateringSystem.classificationDescription())
                .setParameter("blockShadeDesc", BlockShade.classificationDescription())
                .setParameter("blockBerryWeightDesc", BlockBerryWeight.classificationDescription())
                .setParameter("blockLowLimitDesc", BlockLowLimit.classificationDescription())
                .setParameter("blockHighLimitDesc", BlockHighLimit.classificationDescription())
                .setParameter("blockTareLowLimitDesc", BlockTareLowLimit.classificationDescription())
                .setParameter("blockTareHighLimitDesc", BlockTareHighLimit.classificationDescription())
                .setParameter("blockLockoutLowLimitDesc", BlockLockoutLowLimit.classificationDescription())
                .setParameter("blockLockoutDelayDesc", BlockLockoutDelay.classificationDescription())
                .setParameter("blockBerrySizeLowDesc", BlockBerrySizeLow.classificationDescription())
                .setParameter("blockBerrySizeHighDesc", BlockBerrySizeHigh.classificationDescription())
                .setParameter("blockFileNumberDesc", BlockFileNumber.classificationDescription())
                .setParameter("blockPlantYearDesc", BlockPlantYear.classificationDescription())
                .getResultList()
                .map(results -> {
                    // A party with no classification rows at all gives an empty result, because
                    // cxip_base then has no rows to join against.
                    if (results.isEmpty()) {
                        log.warn("⚠️ No classifications found for block");
                        // The block is still returned, carrying only its id, last-modified time
                        // and farm, so callers cannot tell an empty party apart by a null.
                        return block;
                    }
                    // Every row holds the same values, so the first one is enough.
                    Object[] row = results.get(0);

                    // Each field is only set when its column is non-null; a classification the
                    // party lacks leaves the block field at whatever new Block() gives it.
                    if (row[0] != null) block.setBlockNumber(row[0].toString());
                    // The year is stored as text such as 2019 and turned back into an Integer;
                    // text that will not parse becomes 0.
                    if (row[1] != null) block.setYear(parseInteger(row[1].toString()));
                    // Text fields keep the stored text as is, so an empty string written by
                    // createBlock for a null variety comes back as an empty string, not null.
                    if (row[2] != null) block.setVariety(row[2].toString());
                    if (row[3] != null) block.setRootStock(row[3].toString());
                    // Spacing values were written as Double text such as 2.5 and parse back
                    // exactly; unparsable text gives 0.0.
                    if (row[4] != null) block.setBetweenRow(parseDouble(row[4].toString()));
                    if (row[5] != null) block.setInRow(parseDouble(row[5].toString()));
                    // Stored text such as 1200 becomes 1200; text such as 1200.0 also works
                    // because parseInteger goes through Double.
                    if (row[6] != null) block.setTotalStocks(parseInteger(row[6].toString()));
                    if (row[7] != null) block.setArea(parseDouble(row[7].toString()));
                    if (row[8] != null) block.setWateringSystem(row[8].toString());
                    if (row[9] != null) block.setShade(row[9].toString());
                    // The weight and the limit values that follow were written with plain string
                    // concatenation; any stored text that Double.valueOf rejects reads back as
                    // 0.0.
                    if (row[10] != null) block.setBerryWeight(parseDouble(row[10].toString()));
                    if (row[11] != null) block.setLowLimit(parseDouble(row[11].toString()));
                    if (row[12] != null) block.setHighLimit(parseDouble(row[12].toString()));
                    if (row[13] != null) block.setTareLowLimit(parseDouble(row[13].toString()));
                    if (row[14] != null) block.setTareHighLimit(parseDouble(row[14].toString()));
                    if (row[15] != null) block.setLockoutLowLimit(parseDouble(row[15].toString()));
                    if (row[16] != null) block.setLockoutDelay(parseDouble(row[16].toString()));
                    if (row[17] != null) block.setBerrySizeLow(parseDouble(row[17].toString()));
                    if (row[18] != null) block.setBerrySizeHigh(parseDouble(row[18].toString()));
                    // A file number that will not parse becomes 0, the same value createBlock
                    // treats as unset and replaces.
                    if (row[19] != null) block.setFileNumber(parseInteger(row[19].toString()));
                    // Plant year is read from index 20, matching the final c21 column of the
                    // SELECT.
                    if (row[20] != null) block.setPlantYear(parseInteger(row[20].toString()));

                    log.debug("✅ Converted involved party to block: {} with ID: {}", block.getBlockNumber(), block.getId());
                    // The same block object given to getBlockData is returned, now holding every
                    // value that was present and parseable.
                    return block;
                })
                .onFailure().invoke(error -> log.error("❌ Error converting involved party to block for farm: {}", block.getFarm() != null ? block.getFarm().getName() : "unknown", error));
    }

    /**
     * Null or blank text gives 0. Parsing goes through Double so that decimal text works: 12.0
     * gives 12, 3.7 truncates to 3 and -3.7 to -3. Java's double-to-int narrowing maps NaN to 0
     * and clamps values beyond the int range to Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    private Integer parseInteger(String value) {
        if (value == null || value.isBlank()) return 0;
        try {
            // Double.valueOf also accepts exponent forms, so 1e3 gives 1000.
            return Double.valueOf(value).intValue();
        } catch (NumberFormatException e) {
            // Any text Double.valueOf rejects, such as a word, ends up as 0 rather than failing
            // the whole conversion.
            return 0;
        }
    }

    /**
     * Null, blank or unparsable text gives 0.0. Double.valueOf accepts text such as NaN and
     * Infinity, which pass through unchanged.
     */
    private Double parseDouble(String value) {
        if (value == null || value.isBlank()) return 0.0;
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            // Parse failures are absorbed here so one bad classification cannot fail the whole
            // row.
            return 0.0;
        }
    }

    /**
     * Gathers every block linked under the farm: for each link it takes the link value as a block
     * number and rebuilds the block through findBlock. That repeats the classification lookup,
     * farm party fetch and child search once per block, on top of the initial listing.
     */
    @Override
    public Uni<Set<Block>> getAllBlocks(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        // farm must be non-null; its name is read at this point, before any work is subscribed.
        log.debug("📋 Getting all blocks for farm: {} with session: {}", farm.getName(), session.hashCode());

        // A null value filter makes findChildren return every BlockClassifications link of the
        // farm rather than one block number.
        return farm.getInvolvedParty(session)
                .chain(involvedParty -> involvedParty.findChildren(session, BlockClassifications.toString(), null, system, identityToken))
                .chain(children -> {
                    // A farm without block links yields an empty mutable set rather than null.
                    if (children.isEmpty()) {
                        log.info("✅ No blocks found for farm: {}", farm.getName());
                        // The explicit type witness makes this branch produce the same Uni type as
                        // the sequential branch below.
                        return Uni.createFrom().<Set<Block>>item(new HashSet<>());
                    }
                    
                    // Convert each child to a block, extracting the blockNumber from relationship value
                    List<Uni<Block>> blockUnis = new ArrayList<>();
                    // Building these Unis does not run their queries; only findBlock's debug line
                    // is written during this loop.
                    for (IRelationshipValue<?, ?, ?> child : children) {
                        // The cast assumes each link value is a String; createBlock and
                        // updateBlock always store the block number there.
                        String blockNumber = (String) child.getValue();
                        // A link whose number no longer matches gives a null block, which
                        // processBlocksSequentially skips.
                        blockUnis.add(findBlock(session, farm.getName(), farm, blockNumber, system, identityToken));
                    }
                    
                    // Process blocks and add them to the farm using chained transformations
                    return processBlocksSequentially(session, farm, blockUnis);
                })
                .onItem().invoke(result -> log.info("✅ Retrieved {} blocks for farm: {}", result.size(), farm.getName()))
                .onFailure().invoke(error -> log.error("❌ Error getting all blocks for farm: {}", farm.getName(), error));
    }
    
    /**
     * Runs the given Unis one after another, adding each non-null block to the farm and to a
     * single shared set. Sequencing is required because a Hibernate Reactive session does not
     * allow concurrent operations, and every Uni here uses the same session.
     */
    private Uni<Set<Block>> processBlocksSequentially(Mutiny.Session session, Farm<?> farm, List<Uni<Block>> blockUnis) {
        // The early return avoids calling get(0) on an empty list.
        if (blockUnis.isEmpty()) {
            return Uni.createFrom().item(new HashSet<>());
        }
        
        // Initialize with an empty set
        Set<Block> result = new HashSet<>();
        
        // Chain all transformations together
        Uni<Set<Block>> chain = blockUnis.get(0)
                .map(block -> {
                    // Null items from not-found blocks are skipped, so the set can be smaller than
                    // the number of links.
                    if (block != null) {
                        // Each found block is registered with the farm as soon as it is loaded, so
                        // the farm holds earlier blocks even if a later lookup fails.
                        farm.addBlock(block);
                        result.add(block);
                    }
                    // Every step returns the same set instance, so the final Uni yields one set
                    // holding every block found.
                    return result;
                });
        
        // Add each subsequent block to the chain
        for (int i = 1; i < blockUnis.size(); i++) {
            // A final copy of the loop counter is required for the lambda to capture it.
            final int index = i;
            // The chain parameter is the shared set, so it is not read; chaining makes each
            // blockUnis entry subscribe only after the previous one has finished.
            chain = chain.chain(list -> 
                blockUnis.get(index)
                    .map(block -> {
                        if (block != null) {
                            farm.addBlock(block);
                            result.add(block);
                        }
                        // Returning the shared set keeps the chain's item type as Set<Block> for
                        // the next step.
                        return result;
                    })
            );
        }
        
        // Nothing has run yet; subscribing to this Uni starts the first lookup.
        return chain;
    }

    @Override
    public Uni<Void> removeCache(Mutiny.Session session, String farmName, Farm<?> farm, Block block, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Removing block: {} from cache for farm: {} with session: {}", block.getBlockNumber(), farmName, session.hashCode());

        // In this implementation, we don't have a physical cache to remove from
        // This is a placeholder that returns a completed Uni with null value
        return Uni.createFrom().voidItem()
                .invoke(voidItem -> {
                    // Runs only when the returned Uni is subscribed; the log line is the only
                    // effect.
                    log.info("✅ Removed block: {} with ID: {} from cache for farm: {}", 
                            block.getBlockNumber(), block.getId(), farmName);
                })
                .onFailure().invoke(error -> log.error("❌ Error removing block: {} from cache for farm: {}", block.getBlockNumber(), farmName, error));
    }

    /**
     * The block is returned unchanged as the same instance.
     */
    @Override
    public Uni<Block> updateCache(Mutiny.Session session, String farmName, Farm<?> farm, Block block, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Updating cache with block: {} for farm: {} with session: {}", block.getBlockNumber(), farmName, session.hashCode());

        // The supplier form defers the log line and the return until the Uni is subscribed.
        return Uni.createFrom().item(() -> {
                    // No physical cache is used, so the block is simply returned as is
                    log.info("✅ Updated cache with block: {} with ID: {}", block.getBlockNumber(), block.getId());
                    return block;
                })
                .onFailure().invoke(error -> log.error("❌ Error updating cache with block: {} for farm: {}", block.getBlockNumber(), farmName, error));
    }
}
