/*
 * Running tally of one pack instruction's barcodes. Each created barcode raises the total and the
 * grader's highest number. Jackson reads and writes the fields directly, and only getters are
 * generated, so in this code the counts change through addBarcodesForGrader alone.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Counts the barcodes created and scanned for a pack instruction, overall and per grader.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BarcodeBatchSummary implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int barcodesCreated;
    private int barcodesScanned;
    /**
     * Grader number to the highest barcode number created for it.
     */
    private Map<Integer, Integer> graderCreatedBarcodes = new HashMap<>();
    private Map<Integer, Integer> graderScannedBarcodes = new HashMap<>();

    /**
     * Records one barcode created for the grader. The grader's count becomes the highest number
     * seen, so numbers 1 to 40 leave 40.
     */
    public BarcodeBatchSummary addBarcodesForGrader(Integer graderNumber, Integer barcodeNumber)
    {
        // The total counts calls rather than distinct numbers, so adding barcode 5 twice for one
        // grader gives barcodesCreated 2, while that grader's entry stays 5.
        barcodesCreated++;
        graderCreatedBarcodes.merge(graderNumber, barcodeNumber, Math::max);
        return this;
    }

    /**
     * The highest barcode number created for the grader, 0 before the first.
     */
    public int getCurrentGraderCount(Integer graderNumber)
    {
        return graderCreatedBarcodes.getOrDefault(graderNumber, 0);
    }
}
