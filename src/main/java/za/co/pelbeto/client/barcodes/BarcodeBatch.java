/*
 * Serialisable record of one barcode batch. Jackson writes its fields directly, drops nulls and
 * ignores unknown properties when reading. The linked PackInstruction lives only in memory, so
 * after a read packInstructionId is all that ties the batch to its instruction.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.packinstruction.PackInstruction;

/**
 * One batch of barcodes printed for a pack instruction. Only the pack instruction's id is written
 * to JSON.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BarcodeBatch implements Serializable
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private UUID barcodesStateId;
    private OffsetDateTime generatedDateTime;
    private UUID packInstructionId;
    @JsonIgnore
    private PackInstruction packInstruction;

    /**
     * The generated time in ISO form, such as "2026-01-05T00:00:00Z", or null when unset.
     */
    public String getGeneratedTimeString()
    {
        // Getter detection is off, so this string is never written to JSON. A time stored with
        // offset +02:00 keeps that offset in the text rather than being turned into UTC.
        return generatedDateTime == null ? null : generatedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
