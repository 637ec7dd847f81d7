/*
 * Plain serialisable record of one station measurement. Jackson reads and writes its fields
 * directly, leaves out null fields and skips unknown properties when reading, so the Lombok
 * getters and setters play no part in the JSON.
 */
package za.co.pelbeto.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One measurement at a station: a weighing on the scale, a scanned box label, or weighed waste. It
 * carries the pack instruction it was packed for, the staff at the station at the time, and the
 * bonus worked out for it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingMeasurementUnit implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The primitive fields below can never be null, so NON_NULL always writes them, zeros and
     * false included.
     */
    private UUID id;
    /**
     * What produced the unit, such as the scanned barcode's digits.
     */
    private String generatedByString;
    private UUID originatingEventId;
    private Integer stationNumber;
    private OffsetDateTime createdDate;
    private Integer packInstructionFileNumber;
    private boolean barcode;
    private boolean waste;
    private int count;
    private double kgs;
    private int lockouts;
    private double ekwCount;
    private double bonusEkw;
    private double bonusCents;
    private double centsPerEkw;
    /**
     * Starts empty rather than null, so a unit from either constructor can take staff numbers at
     * once; staffCountAtStation is a separate field and is never derived from this list here.
     */
    private List<Integer> staffAtStation = new ArrayList<>();
    private int staffCountAtStation;
    /**
     * The station's running totals reported with the unit.
     */
    private double runningKgs;
    private int runningCount;

    /**
     * Sets only the source text; every other field keeps its default of 0, false, null or the
     * empty staff list.
     */
    public PackingMeasurementUnit(String generatedByString)
    {
        this.generatedByString = generatedByString;
    }
}
