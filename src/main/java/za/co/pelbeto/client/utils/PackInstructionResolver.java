/*
 * Finds the pack instruction for a file number on a farm. It tries the farm's own lookup first,
 * then scans the farm's instruction list, then builds one from a block with the same file number,
 * and throws IllegalStateException when none of these match or the file number is null.
 */
package za.co.pelbeto.client.utils;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;

@Log4j2
public final class PackInstructionResolver {

    private PackInstructionResolver() {
    }

    /**
     * farm must be non-null, and fallbackKgs is used only when the result is built from a block.
     */
    public static PackInstruction resolve(Farm<?> farm, Integer fileNumber, double fallbackKgs) {
        if (fileNumber == null) {
            log.warn("⚠️ Null file number provided - failing measurement unit");
            throw new IllegalStateException("No pack file number provided");
        }

        PackInstruction packInstruction = farm.getPackInstruction(fileNumber);
        if (packInstruction != null) {
            return packInstruction;
        }

        // The scan can return an entry the farm lookup did not, taking the first match in list
        // order.
        if (farm.getPackInstructions() != null) {
            for (PackInstruction pi : farm.getPackInstructions()) {
                if (pi != null && fileNumber.equals(pi.getFileNumber())) {
                    log.debug("📦 Found pack instruction {} (possibly disabled) for file number {}", pi.getName(), fileNumber);
                    return pi;
                }
            }
        }

        if (farm.getBlocks() != null) {
            for (Block block : farm.getBlocks()) {
                if (block != null && fileNumber.equals(block.getFileNumber())) {
                    // The first block with a matching file number wins.
                    PackInstruction synthetic = createFromBlock(block, fallbackKgs);
                    log.debug("📦 Created synthetic pack instruction from block {} for file number {}",
                            block.getName(), fileNumber);
                    return synthetic;
                }
            }
        }

        log.warn("⚠️ No pack instruction or block found for file number {} - failing measurement unit", fileNumber);
        throw new IllegalStateException("No pack instruction or block found for file number: " + fileNumber);
    }

    private static PackInstruction createFromBlock(Block block, double fallbackKgs) {
        PackInstruction pi = new PackInstruction();
        
        // Use the block ID, or a deterministic ID derived from the file number
        // so repeated resolutions yield the same ID
        UUID blockId = block.getId() != null ? block.getId() 
                : generateDeterministicUUID("block", block.getFileNumber());
        pi.setId(blockId);
        
        pi.setFileNumber(block.getFileNumber());
        // A null block name becomes e.g. "Block 42" for file number 42.
        pi.setName(block.getName() != null ? block.getName() : "Block " + block.getFileNumber());
        pi.setUnitsPerBox(1);
        pi.setUnitsPerPallet(1);
        // A fallback of 0, a negative value or NaN fails the > 0.0 test and gives 1.0, while 12.5
        // is kept as 12.5.
        pi.setUnitWeight(fallbackKgs > 0.0 ? fallbackKgs : 1.0);
        return pi;
    }
    
    /**
     * Generates a deterministic UUID from a prefix and a number.
     * This ensures that the same input always produces the same UUID.
     */
    private static UUID generateDeterministicUUID(String prefix, Integer fileNumber) {
        // File number 42 gives the seed "block-42", so every id-less block with that file number
        // gets the same UUID, and a null file number gives "block-null".
        String seed = prefix + "-" + fileNumber;
        // Use name-based UUID generation (same as UUID v3)
        return UUID.nameUUIDFromBytes(seed.getBytes());
    }
}
