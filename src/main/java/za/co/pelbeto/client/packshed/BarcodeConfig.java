/*
 * A shed's label settings, read and written by field with empty values left out. adjustments maps
 * a name to an x and y shift. The map starts empty, and being a HashMap it keeps no order, so
 * names may come out of the JSON in any order.
 */
package za.co.pelbeto.client.packshed;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a packing shed prints its box labels: the layout, where the printer file is saved, and the
 * offsets moving the whole label ("main") or one of its columns ("left", "middle", "right").
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BarcodeConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String layoutId;
    private String printSaveDirectory;
    private Map<String, Adjustment> adjustments = new HashMap<>();

    /**
     * A shift in printer dots; a null offset counts as 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Adjustment implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The nested class has no visibility settings of its own, so Jackson finds these public
         * fields by default; either may be missing and read as null.
         */
        public Integer offsetX;
        public Integer offsetY;
    }
}
