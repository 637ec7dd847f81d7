/*
 * Declares the reactive operations on a farm's blocks, each addressed by a block number within a
 * farm. Every method takes the session, the owning farm (and usually its name), the grader system
 * and optional identity tokens, and returns a Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;

/**
 * Service contract for the planting blocks of a farm, each addressed by its block number.
 */
public interface IBlockService<J extends IBlockService<J>>
{
    Uni<Block> createBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block block, ISystems<?, ?> system, UUID... identityToken);

    Uni<Block> updateBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block block, ISystems<?, ?> system, UUID... identityToken);

    Uni<Block> findBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, ISystems<?, ?> system, UUID... identityToken);

    /**
     * There are two ways to build a Block. This overload starts from a farm name, a block number
     * and a Block that already carries its party. The next one starts from the block's involved
     * party directly.
     */
    Uni<Block> toBlock(Mutiny.Session session, String farmName, Farm<?> farm, String blockNumber, Block blockWithInvolvedParty, ISystems<?, ?> system, UUID... identityToken);

    Uni<Block> toBlock(Mutiny.Session session, Farm<?> farm, IInvolvedParty<?, ?> ipBlock, ISystems<?, ?> system, UUID... identityToken);

    Uni<Set<Block>> getAllBlocks(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The cache methods take the Block itself rather than a block number. updateCache yields the
     * Block, while removeCache yields nothing.
     */
    Uni<Void> removeCache(Mutiny.Session session, String farmName, Farm<?> farm, Block block, ISystems<?, ?> system, UUID... identityToken);

    Uni<Block> updateCache(Mutiny.Session session, String farmName, Farm<?> farm, Block block, ISystems<?, ?> system, UUID... identityToken);
}
