/*
 * One ordered material slot. Jackson reads and writes only materialOrder and materialId, by field,
 * and ignores unknown properties. After a read, material stays null until setMaterial is called.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.materials.Material;

/**
 * One material slot of a pack instruction. Only the material's id is written to JSON; the farm
 * links the material itself again after it is read.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingMaterial implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int materialOrder;
    private UUID materialId;
    @JsonIgnore
    private Material<?> material;

    /**
     * Keeps materialId in step with the material, so the link survives JSON.
     */
    public PackingMaterial setMaterial(Material<?> material)
    {
        this.material = material;
        // A null material clears the object link but keeps the old materialId, so the slot still
        // names its material in JSON.
        if (material != null)
        {
            this.materialId = material.getId();
        }
        return this;
    }
}
