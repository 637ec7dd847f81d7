/*
 * Holds one farm's identity and the collections of its packing sheds, pack instructions,
 * materials, cultivars, blocks and waterings. Lombok generates the getters and the setters, and
 * the setters return the instance so calls can be chained.
 */
package za.co.pelbeto.web.dto;

import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * FarmDTO represents a Farm entity.
 * It implements IJsonRepresentation for JSON serialization.
 */
@Accessors(chain = true)
@Getter
@Setter
@NgDataType
public class FarmDTO implements INgDataType<FarmDTO>, IJsonRepresentation<FarmDTO>, Serializable
{
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    @NotNull
    private UUID id;

    @NotNull
    private String name;

    @NotNull
    private List<PackingShedDTO> packingSheds = new java.util.ArrayList<>();

    @NotNull
    private List<PackInstructionDTO> packInstructions = new java.util.ArrayList<>();

    @NotNull
    private List<MaterialDTO> materials = new java.util.ArrayList<>();

    @NotNull
    private List<CultivarDTO> cultivars = new java.util.ArrayList<>();

    @NotNull
    private List<BlockDTO> blocks = new java.util.ArrayList<>();

    @NotNull
    private List<WateringDTO> waterings = new java.util.ArrayList<>();
}
