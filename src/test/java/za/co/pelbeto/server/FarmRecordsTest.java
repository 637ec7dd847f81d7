/*
 * Stores farm records through the block, cultivar and watering services and reads them back, each
 * test on a farm of its own from newFarm. Every service call goes through GraderSystemCalls.call,
 * whose lambda receives s, system and token and passes them on. Each test writes, changes and then
 * reads back, to check that updates replace what was stored.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Cultivar;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.server.services.IBlockService;
import za.co.pelbeto.server.services.ICultivarService;
import za.co.pelbeto.server.services.IWateringService;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;

class FarmRecordsTest
{
	@Test
	void blockIsStoredUnderItsFarmAndReadBackThroughItsClassifications()
	{
		Farm<?> farm = newFarm();
		IBlockService<?> blocks = IGuiceContext.get(IBlockService.class);
		Block block = new Block();
		block.setBlockNumber("B7");
		block.setVariety("Crimson");
		block.setLowLimit(4.5);
		call((s, system, token) -> blocks.createBlock(s, farm.getName(), farm, "B7", block, system, token));
		block.setVariety("Flame");
		call((s, system, token) -> blocks.updateBlock(s, farm.getName(), farm, "B7", block, system, token));

		Block found = call((s, system, token) -> blocks.findBlock(s, farm.getName(), farm, "B7", system, token));
		// File number 1 is never set here; the first block stored on this farm is expected to get
		// it.
		assertEquals(List.of(block.getId(), "B7", "Flame", 4.5, 1), List.of(found.getId(), found.getBlockNumber(), found.getVariety(), found.getLowLimit(), found.getFileNumber()));
		// After the update the farm still has one block, so updating does not add a second one.
		assertEquals(1, call((s, system, token) -> blocks.getAllBlocks(s, farm, system, token)).size());
		// a block number the farm does not have gives no block
		assertNull(call((s, system, token) -> blocks.findBlock(s, farm.getName(), farm, "B8", system, token)));
		// a new block number is found in its place
		block.setBlockNumber("B9");
		// The update is looked up under the old number B7 while the block now carries B9, so the
		// block moves to the new number.
		call((s, system, token) -> blocks.updateBlock(s, farm.getName(), farm, "B7", block, system, token));
		assertEquals(block.getId(), call((s, system, token) -> blocks.findBlock(s, farm.getName(), farm, "B9", system, token)).getId());
	}

	@Test
	void cultivarIsStoredAsAProductAndReadBack()
	{
		Farm<?> farm = newFarm();
		ICultivarService<?> cultivars = IGuiceContext.get(ICultivarService.class);
		Cultivar cultivar = new Cultivar().setName("Navel").setVariety("Citrus").setActive(false);
		call((s, system, token) -> cultivars.create(s, farm.getName(), farm, cultivar, system, token));
		cultivar.setNotes("late");
		call((s, system, token) -> cultivars.update(s, farm.getName(), farm, cultivar, system, token));

		Cultivar found = call((s, system, token) -> cultivars.getById(s, farm, cultivar.getId(), system, token));
		// The inactive flag comes back false, and the farm id is filled in from the farm the
		// cultivar was stored under.
		assertEquals(List.of("Navel", "Citrus", false, "late", farm.getId()), List.of(found.getName(), found.getVariety(), found.getActive(), found.getNotes(), found.getFarmId()));
	}

	@Test
	void wateringSystemsAreKeptSortedOnTheFarm()
	{
		Farm<?> farm = newFarm();
		IWateringService<?> watering = IGuiceContext.get(IWateringService.class);
		call((s, system, token) -> watering.add(s, farm.getName(), farm, "Sprinkler", system, token));
		call((s, system, token) -> watering.add(s, farm.getName(), farm, "drip", system, token));
		// drip is already there, so Drip is not added a second time: names are compared without
		// regard to case.
		call((s, system, token) -> watering.add(s, farm.getName(), farm, "Drip", system, token));
		call((s, system, token) -> watering.rename(s, farm.getName(), farm, "Sprinkler", "Micro", system, token));

		// Sprinkler, renamed Micro, sorts after drip only when case is ignored, since plain string
		// order puts upper case first.
		assertEquals(List.of("drip", "Micro"), call((s, system, token) -> watering.list(s, farm, system, token)));
		// a blank name is not added
		assertEquals(List.of(), call((s, system, token) -> watering.add(s, farm.getName(), farm, " ", system, token)));
	}
}
