/*
 * Carries barcode batch counts to the client as three overall totals plus three maps that hold the
 * same counts split per grader. Every setter returns the same instance, so calls chain, for
 * example new BarcodeBatchSummaryDTO().setBarcodesCreated(10).setBarcodesScanned(4). Nothing here
 * computes or cross-checks the numbers; the caller fills them in.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.util.HashMap;
import java.util.Map;

@NgDataType
public class BarcodeBatchSummaryDTO implements INgDataType<BarcodeBatchSummaryDTO> {
    /**
     * The totals start as null, not zero, so code that reads an unset DTO must handle null before
     * unboxing.
     */
    private Integer barcodesCreated;
    private Integer barcodesScanned;
    private Integer barcodesScannedToday;
    /**
     * The per-grader maps start empty rather than null, so they can be filled with put without
     * first calling a setter.
     */
    private Map<Integer, Integer> graderCreatedBarcodes = new HashMap<>();
    private Map<Integer, Integer> graderScannedBarcodes = new HashMap<>();
    private Map<Integer, Integer> graderScannedBarcodesToday = new HashMap<>();

    public Integer getBarcodesCreated() {
        return barcodesCreated;
    }

    public BarcodeBatchSummaryDTO setBarcodesCreated(Integer barcodesCreated) {
        this.barcodesCreated = barcodesCreated;
        return this;
    }

    public Integer getBarcodesScanned() {
        return barcodesScanned;
    }

    public BarcodeBatchSummaryDTO setBarcodesScanned(Integer barcodesScanned) {
        this.barcodesScanned = barcodesScanned;
        return this;
    }

    public Integer getBarcodesScannedToday() {
        return barcodesScannedToday;
    }

    public BarcodeBatchSummaryDTO setBarcodesScannedToday(Integer barcodesScannedToday) {
        this.barcodesScannedToday = barcodesScannedToday;
        return this;
    }

    /**
     * Returns the live map, not a copy, so a put by the caller changes this DTO.
     */
    public Map<Integer, Integer> getGraderCreatedBarcodes() {
        return graderCreatedBarcodes;
    }

    /**
     * Replaces the map outright; passing null makes the getter return null afterwards.
     */
    public BarcodeBatchSummaryDTO setGraderCreatedBarcodes(Map<Integer, Integer> graderCreatedBarcodes) {
        this.graderCreatedBarcodes = graderCreatedBarcodes;
        return this;
    }

    public Map<Integer, Integer> getGraderScannedBarcodes() {
        return graderScannedBarcodes;
    }

    public BarcodeBatchSummaryDTO setGraderScannedBarcodes(Map<Integer, Integer> graderScannedBarcodes) {
        this.graderScannedBarcodes = graderScannedBarcodes;
        return this;
    }

    public Map<Integer, Integer> getGraderScannedBarcodesToday() {
        return graderScannedBarcodesToday;
    }

    public BarcodeBatchSummaryDTO setGraderScannedBarcodesToday(Map<Integer, Integer> graderScannedBarcodesToday) {
        this.graderScannedBarcodesToday = graderScannedBarcodesToday;
        return this;
    }
}
