/*
 * A named list of materials that Farm flattens for its material lookups. Jackson reads and writes
 * the fields directly and leaves out empty lists, and the list starts empty so a new category can
 * take materials at once.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A group of the farm's packing materials.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MaterialCategory implements Serializable
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private List<Material<?>> materials = new ArrayList<>();
}
