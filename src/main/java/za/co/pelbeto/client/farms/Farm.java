/*
 * The root of a farm's configuration, serialised by field with nulls and empty collections left
 * out. Its lookups walk the in-memory lists in order and return the first match, tolerating null
 * lists and null entries. Sheds come through a lazily created list and materials through a freshly
 * built flat list, while instructions and blocks are searched directly. getInvolvedParty is the
 * one call that reaches outside, through the party service in the Guice context and the caller's
 * reactive session.
 */
package za.co.pelbeto.client.farms;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * A farm: its settings, packing sheds, blocks, pack instructions and packing materials. Its state
 * is stored as JSON of the fields; the settings are also kept on the farm's party.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Farm<J extends Farm<J>>
        extends FarmClient<J>
{
    private static final long serialVersionUID = 1L;

    /**
     * Both the farm's identity and the key of its party, since getInvolvedParty looks the party up
     * by it.
     */
    private UUID id;
    private String name;
    private boolean autoOpen;
    private int projectorMessageDuration;
    private int databaseScriptNumber;
    private String reportServerURL;
    private String printerName;
    private boolean printerPPLB;
    private boolean system;
    private boolean compressed;
    private LocalDateTime createdOn;
    private LocalDateTime lastUpdated;
    private UUID stateId;
    private UUID staffResourceItemId;
    /**
     * JSON that sets this to null leaves it null until getPackingSheds replaces it with an empty
     * list.
     */
    private List<PackingShed<?>> packingSheds = new ArrayList<>();
    private List<Block> blocks = new ArrayList<>();
    private List<PackInstruction> packInstructions = new ArrayList<>();
    private List<MaterialCategory> materialCategories = new ArrayList<>();

    /**
     * The farm's own party, looked up by the farm's id.
     */
    public Uni<IInvolvedParty<?, ?>> getInvolvedParty(Mutiny.Session session)
    {
        // Nothing is cached, so every call asks the party service again on the given session.
        return IGuiceContext.get(IInvolvedPartyService.class)
                            .find(session, id);
    }

    /**
     * The instruction in use with that file number; deleted ones are not returned. Null when none
     * matches.
     */
    public PackInstruction getPackInstruction(Integer fileNumber)
    {
        // A null number or list returns null at once instead of failing in the loop.
        if (fileNumber == null || packInstructions == null)
        {
            return null;
        }
        for (PackInstruction packInstruction : packInstructions)
        {
            // Deleted instructions are skipped, so a file number used again after a deletion finds
            // the live instruction even when the deleted one comes first in the list.
            if (packInstruction != null && !packInstruction.isDeleted() && fileNumber.equals(packInstruction.getFileNumber()))
            {
                return packInstruction;
            }
        }
        return null;
    }

    /**
     * The instruction with that id, deleted or not. Null when none matches.
     */
    public PackInstruction getPackInstruction(UUID id)
    {
        // Unlike the file-number lookup this one has no isDeleted check, so an id held elsewhere
        // still finds its instruction after deletion.
        if (id == null || packInstructions == null)
        {
            return null;
        }
        for (PackInstruction packInstruction : packInstructions)
        {
            if (packInstruction != null && id.equals(packInstruction.getId()))
            {
                return packInstruction;
            }
        }
        return null;
    }

    /**
     * Adds the block, or replaces the one with the same id.
     */
    public J addBlock(Block block)
    {
        // JSON can leave the list null, so it is rebuilt empty before use.
        if (blocks == null)
        {
            blocks = new ArrayList<>();
        }
        // Only a non-null id replaces anything; a block with a null id matches nothing, so adding
        // it twice keeps two copies.
        blocks.removeIf(b -> b != null && b.getId() != null && b.getId().equals(block.getId()));
        // The new or replacing block goes to the end, so replacing a block moves it last.
        blocks.add(block);
        return (J) this;
    }

    /**
     * One above the highest file number of any block or pack instruction, since graders hold both
     * under one numbering; 1 on a new farm.
     */
    public Integer getNextBlockFileNumber()
    {
        // Example: blocks 3 and 7 with instructions 5 and 12 give 13. Deleted instructions count
        // too, because the loop never checks isDeleted, so their numbers are not handed out again;
        // null numbers are skipped.
        int highest = 0;
        if (blocks != null)
        {
            for (Block block : blocks)
            {
                if (block != null && block.getFileNumber() != null)
                {
                    highest = Math.max(highest, block.getFileNumber());
                }
            }
        }
        if (packInstructions != null)
        {
            for (PackInstruction packInstruction : packInstructions)
            {
                if (packInstruction != null && packInstruction.getFileNumber() != null)
                {
                    highest = Math.max(highest, packInstruction.getFileNumber());
                }
            }
        }
        return highest + 1;
    }

    /**
     * The material whose image has that number, or null.
     */
    public Material<?> getMaterialByNumber(int imageNumber)
    {
        // Objects.equals boxes imageNumber, so a material whose image number is null never
        // matches. When two materials share a number, the first in category order wins.
        for (Material<?> material : getMaterials())
        {
            if (material.getImages() != null && Objects.equals(material.getImages().getImageNumber(), imageNumber))
            {
                return material;
            }
        }
        return null;
    }

    /**
     * The material with that id, or null.
     */
    public Material<? extends Material<?>> getMaterialByID(UUID id)
    {
        // A null id matches nothing, so the result is null after the walk.
        for (Material<?> material : getMaterials())
        {
            if (id != null && id.equals(material.getId()))
            {
                return material;
            }
        }
        return null;
    }

    /**
     * Builds a new flat list on each call, in category order and then material order. Null
     * categories, null material lists and null materials are skipped, so the two lookups above
     * read every entry without null checks. Changing the returned list leaves the farm unchanged.
     */
    private List<Material<?>> getMaterials()
    {
        List<Material<?>> materials = new ArrayList<>();
        if (materialCategories != null)
        {
            for (MaterialCategory category : materialCategories)
            {
                if (category != null && category.getMaterials() != null)
                {
                    category.getMaterials().stream().filter(Objects::nonNull).forEach(materials::add);
                }
            }
        }
        return materials;
    }

    public PackingShed<?> getPackingShed(UUID id)
    {
        // getPackingSheds never returns null, so a farm read without sheds gives null here; a null
        // id matches nothing.
        for (PackingShed<?> shed : getPackingSheds())
        {
            if (id != null && id.equals(shed.getId()))
            {
                return shed;
            }
        }
        return null;
    }

    /**
     * Same exact, case-sensitive name match as getPackShed; the first shed with that name wins.
     */
    public PackingShed<?> getPackingShed(String name)
    {
        return getPackShed(name);
    }

    /**
     * The shed with that name, or null.
     */
    public PackingShed<?> getPackShed(String name)
    {
        for (PackingShed<?> shed : getPackingSheds())
        {
            if (name != null && name.equals(shed.getName()))
            {
                return shed;
            }
        }
        return null;
    }

    /**
     * The shed marked as the system shed; on a farm where none is marked, its first shed. Null for
     * a farm without sheds.
     */
    public PackingShed<?> getSystemPackingShed()
    {
        // Example: sheds A, B and C with only B marked give B; with none marked they give A; no
        // sheds gives null.
        for (PackingShed<?> shed : getPackingSheds())
        {
            if (shed.isSystem())
            {
                return shed;
            }
        }
        return getPackingSheds().isEmpty() ? null : getPackingSheds().get(0);
    }

    public List<PackingShed<?>> getPackingSheds()
    {
        // The new empty list is stored on the farm, so sheds added to the returned list are kept.
        if (packingSheds == null)
        {
            packingSheds = new ArrayList<>();
        }
        return packingSheds;
    }
}
