/*
 * Holds one scanner's settings as plain fields that Jackson reads and writes directly, not through
 * the chained Lombok accessors; unknown keys are ignored, and null or empty values are left out of
 * the JSON.
 */
package za.co.pelbeto.client.packshed;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A barcode scanner of a packing shed: the COM port it is on and its flow control, the name of a
 * FlowType constant or empty for the default.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class UWEGraderScannerDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that an unset port stays null, and a null port is then omitted from the JSON.
     */
    private Integer comPort;
    private String flow;
}
