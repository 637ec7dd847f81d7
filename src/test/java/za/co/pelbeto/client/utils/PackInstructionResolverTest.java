/*
 * Tests the resolver against a farm filled from JSON. A file number resolves to an instruction in
 * use, then to a deleted one, then to an instruction made from a block; an unknown or missing
 * number throws.
 */
package za.co.pelbeto.client.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PackInstructionResolverTest
{
	/**
	 * A measurement's file number finds its pack instruction on the farm as it is stored and read
	 * back: an instruction in use, then a deleted one, then a block under that number.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void resolvesFromTheStoredFarm() throws Exception
	{
		Farm farm = new Farm().setId(UUID.randomUUID()).setName("Resolver farm");
		PackInstruction blue = new PackInstruction().setId(UUID.randomUUID()).setName("Blue").setFileNumber(7).setUnitWeight(0.5);
		PackInstruction old = new PackInstruction().setId(UUID.randomUUID()).setName("Old").setFileNumber(9).setDeleted(true);
		farm.getPackInstructions().add(blue);
		farm.getPackInstructions().add(old);
		farm.addBlock(new Block().setName("B12").setBlockNumber("12").setFileNumber(12));

		ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
		Farm<?> stored = new Farm();
		// The farm is filled by updating an existing object rather than by creating a new one.
		mapper.readerForUpdating(stored).readValue(mapper.writeValueAsBytes(farm));

		assertEquals(blue.getId(), PackInstructionResolver.resolve(stored, 7, 0).getId());
		// The farm's own lookup skips the deleted instruction, but the resolver still finds it.
		assertNull(stored.getPackInstruction(9));
		assertEquals("Old", PackInstructionResolver.resolve(stored, 9, 0).getName());

		PackInstruction fromBlock = PackInstructionResolver.resolve(stored, 12, 2.5);
		// A block's instruction gets an id named from "block-" and the block number, so the same
		// block resolves to the same id every time.
		assertEquals(UUID.nameUUIDFromBytes("block-12".getBytes()), fromBlock.getId());
		assertEquals("B12", fromBlock.getName());
		assertEquals(2.5, fromBlock.getUnitWeight());
		// The unit weight passed in is used, and 0 gives 1.0.
		assertEquals(1.0, PackInstructionResolver.resolve(stored, 12, 0).getUnitWeight());
		// The next block file number follows block file number 12.
		assertEquals(13, stored.getNextBlockFileNumber());

		// A missing file number is an error, and so is one with neither an instruction nor a
		// block.
		assertThrows(IllegalStateException.class, () -> PackInstructionResolver.resolve(stored, null, 1));
		assertThrows(IllegalStateException.class, () -> PackInstructionResolver.resolve(stored, 99, 1));
	}
}
