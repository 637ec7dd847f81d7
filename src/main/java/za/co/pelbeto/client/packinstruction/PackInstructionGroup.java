/*
 * Holds up to five pack instruction slots. Each slot keeps the cached PackInstruction and its UUID
 * side by side. JSON uses field access and leaves out the cached objects, so after reading JSON
 * only the UUIDs are filled; the Farm-taking getters reload the objects by id. A checksum summed
 * from the cached instructions' file numbers stands for the combination. Per-grader checksums
 * record what each grader last took, which lets the group find enabled graders in a packing shed
 * that are out of date. Equality and hash use only that checksum, while ordering uses the id.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;

@NoArgsConstructor
@Log4j2
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackInstructionGroup extends FarmClient<PackInstructionGroup> implements Comparable<PackInstructionGroup> {

    private static final long serialVersionUID = 1;

    /**
     * If setId sets this to null, getId makes a fresh id on its next call.
     */
    private UUID id = UUID.randomUUID();

    /**
     * Index i here pairs with instructionIds[i]; setInstruction writes both so they stay in step.
     */
    @JsonIgnore
    private PackInstruction[] instructions = {null, null, null, null, null};

    /**
     * ALWAYS overrides the class-level NON_EMPTY, so all five slots are written, empty ones as
     * null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private UUID[] instructionIds = {null, null, null, null, null};

    private UUID defaultBlockId;

    /**
     * Maps grader number to the group checksum recorded for that grader; hasChecksum compares
     * entries here with getChecksum.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();

    @Override
    public UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    /**
     * Jackson calls this when the JSON value is a plain string; the string is ignored, so the
     * group keeps its random id and five empty slots.
     */
    @JsonCreator
    public PackInstructionGroup(String value) {
        log.trace("pack instruction group created from string value");
    }


    /**
     * The slot arrays are copied, but the copy holds the same PackInstruction objects as this
     * group.
     */
    public PackInstructionGroup copyWithNewId() {
        PackInstructionGroup copy = new PackInstructionGroup();
        copy.setId(UUID.randomUUID());
        copy.defaultBlockId = defaultBlockId;
        if (instructionIds != null) {
            copy.instructionIds = Arrays.copyOf(instructionIds, instructionIds.length);
        }
        if (instructions != null) {
            copy.instructions = Arrays.copyOf(instructions, instructions.length);
        }
        // Starting with no grader checksums makes every enabled grader show as missing for the
        // copy.
        copy.graderChecksums = new HashMap<>();
        return copy;
    }

    public PackInstructionGroup setId(UUID id) {
        this.id = id;
        return this;
    }

    public UUID getDefaultBlockId() {
        return defaultBlockId;
    }

    public PackInstructionGroup setDefaultBlockId(UUID defaultBlockId) {
        this.defaultBlockId = defaultBlockId;
        return this;
    }

    public PackInstruction getInstruction(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index >= 0 && index < 5) {
            return instructions[index];
        }
        return null;
    }

    public UUID getInstructionId(int index) {
        if (index >= 0 && index < 5) {
            return instructionIds[index];
        }
        return null;
    }

    /**
     * An out-of-range index changes nothing and still returns this; a null instruction clears both
     * the id and the cached object.
     */
    public PackInstructionGroup setInstruction(int index, PackInstruction instruction) {
        if (index >= 0 && index < 5) {
            if (instruction == null) {
                instructionIds[index] = null;
                instructions[index] = null;
            } else {
                // The id is read once here, so a later id change on the instruction is not
                // reflected in this slot.
                instructionIds[index] = instruction.getId();
                instructions[index] = instruction;
            }
            return this;
        }
        return this;
    }

    public PackInstruction getInstruction1() {
        return getInstruction(0);
    }

    public PackInstruction getInstruction2() {
        return getInstruction(1);
    }

    public PackInstruction getInstruction3() {
        return getInstruction(2);
    }

    public PackInstruction getInstruction4() {
        return getInstruction(3);
    }

    public PackInstruction getInstruction5() {
        return getInstruction(4);
    }

    // Reloads the cached instruction from the farm and replaces the cached copy.
    public PackInstruction getInstruction1(Farm<?> farm) {
        // An empty id slot leaves the cache as it is; if the farm returns null, that null replaces
        // the cached copy.
        if (instructionIds[0] == null) return null;
        PackInstruction instruction = farm.getPackInstruction(instructionIds[0]);
        instructions[0] = instruction;
        return instruction;
    }

    public PackInstruction getInstruction2(Farm<?> farm) {
        if (instructionIds[1] == null) return null;
        PackInstruction instruction = farm.getPackInstruction(instructionIds[1]);
        instructions[1] = instruction;
        return instruction;
    }

    public PackInstruction getInstruction3(Farm<?> farm) {
        if (instructionIds[2] == null) return null;
        PackInstruction instruction = farm.getPackInstruction(instructionIds[2]);
        instructions[2] = instruction;
        return instruction;
    }

    public PackInstruction getInstruction4(Farm<?> farm) {
        if (instructionIds[3] == null) return null;
        PackInstruction instruction = farm.getPackInstruction(instructionIds[3]);
        instructions[3] = instruction;
        return instruction;
    }

    public PackInstruction getInstruction5(Farm<?> farm) {
        if (instructionIds[4] == null) return null;
        PackInstruction instruction = farm.getPackInstruction(instructionIds[4]);
        instructions[4] = instruction;
        return instruction;
    }

    public PackInstructionGroup setInstruction1(PackInstruction instruction) {
        return setInstruction(0, instruction);
    }

    public PackInstructionGroup setInstruction2(PackInstruction instruction) {
        return setInstruction(1, instruction);
    }

    public PackInstructionGroup setInstruction3(PackInstruction instruction) {
        return setInstruction(2, instruction);
    }

    public PackInstructionGroup setInstruction4(PackInstruction instruction) {
        return setInstruction(3, instruction);
    }

    public PackInstructionGroup setInstruction5(PackInstruction instruction) {
        return setInstruction(4, instruction);
    }

    public PackInstruction getPackInstruction(Integer position) {
        // A null position maps to -1, which getInstruction turns into null.
        return getInstruction(position == null ? -1 : position);
    }

    /**
     * Keeps slot order and skips empty slots; it reads only the cache, so it is empty after
     * deserialization until instructions are reloaded.
     */
    public List<PackInstruction> getMappedInstructions() {
        List<PackInstruction> out = new ArrayList<>(5);
        for (PackInstruction pi : instructions) {
            if (pi != null) {
                out.add(pi);
            }
        }
        return out;
    }

    @JsonProperty
    public String getDetailName() {
        // Example: slots A, empty, B, empty, empty build "A /  / B /  /  / "; only the final slash
        // is removed, and trimming gives "A /  / B /  /". A slot whose instruction has a null id
        // is treated as empty.
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (PackInstruction pi : instructions) {
            if (pi != null && pi.getId() != null) {
                sb.append(pi.getName()).append(" / ");
                any = true;
            } else {
                sb.append(" / ");
            }
        }
        // Gives null when no slot is filled, which toString passes on.
        if (!any) return null;
        if (sb.indexOf("/") > 0) {
            sb = sb.deleteCharAt(sb.lastIndexOf("/"));
        }
        return sb.toString().trim();
    }

    public Map<Integer, Integer> getGraderChecksums() {
        // Guards against a null map left by setGraderChecksums(null).
        if (graderChecksums == null) {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public PackInstructionGroup setGraderChecksums(Map<Integer, Integer> graderChecksums) {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public PackInstructionGroup addGraderChecksum(Integer grader, Integer checksum) {
        getGraderChecksums().put(grader, checksum);
        return this;
    }

    public boolean hasChecksum(Integer grader) {
        // Example: file numbers 3 and 7 give a checksum of 10, so a grader that recorded 10
        // matches; replacing 7 with 5 makes it 8 and the grader no longer matches.
        if (!getGraderChecksums().containsKey(grader)) return false;
        return Objects.equals(getGraderChecksums().get(grader), getChecksum());
    }

    public boolean clearChecksums() {
        getGraderChecksums().clear();
        return true;
    }

    public Integer getChecksum() {
        // Sums only the cached instructions, so unloaded slots add nothing; a very large total
        // wraps around as an int.
        int value = 0;
        for (PackInstruction packInstruction : getMappedInstructions()) {
            value += packInstruction.getFileNumber();
        }
        return value;
    }

    public boolean hasDisabledPackInstructions() {
        for (PackInstruction packInstruction : getMappedInstructions()) {
            if (packInstruction.isDeleted()) return true;
        }
        return false;
    }

    public Set<Grader> getMissingGraderDetails(PackingShed<?> packshed) {
        // LinkedHashSet keeps the shed's grader order, and a grader listed twice appears only
        // once.
        Set<Grader> missingGraders = new LinkedHashSet<>();
        if (packshed == null) return missingGraders;
        for (Grader allGrader : packshed.getAllGraders()) {
            // Disabled graders are never reported, whatever their recorded checksum.
            if (allGrader.isEnabled() && !hasChecksum(allGrader.getGraderNumber())) {
                missingGraders.add(allGrader);
            }
        }
        return missingGraders;
    }


    @Override
    public int compareTo(PackInstructionGroup o) {
        // The id field is read directly rather than through getId, so a null id sorts first and is
        // not regenerated.
        if (o == null) return -1;
        if (this.id == null) return -1;
        if (o.id == null) return 1;
        return id.compareTo(o.id);
    }

    @Override
    public String toString() {
        return getDetailName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PackInstructionGroup that)) return false;
        // Two groups with different instructions but the same file-number sum, such as 2+8 and
        // 4+6, count as equal.
        return Objects.equals(getChecksum(), that.getChecksum());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getChecksum());
    }

    public UUID[] getInstructionIds() {
        // Returns the live array, so changes made by the caller change this group.
        return instructionIds;
    }

    /**
     * Replaces the ids without touching the cached instructions, so slots may point to other
     * objects until the Farm getters reload them.
     */
    public PackInstructionGroup setInstructionIds(UUID[] instructionIds) {
        this.instructionIds = instructionIds;
        return this;
    }
}
