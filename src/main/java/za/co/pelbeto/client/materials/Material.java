/*
 * Serialisable farm material keyed by its UUID, with its category id and its image. Jackson reads
 * and writes the fields directly and leaves out nulls and empty values. Farm finds materials by
 * this id or by the image's number.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.FarmClient;

/**
 * A packing material of the farm, such as a punnet or a label, with the one image the graders
 * show for it.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Material<J extends Material<J>>
        extends FarmClient<J>
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private UUID materialCategoryId;
    private UUID imageId;
    private MaterialImage<?> images;
}
