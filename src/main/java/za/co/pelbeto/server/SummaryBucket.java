/*
 * Accumulates weight, item count and row count for one group, identified by station, pack
 * instruction file number and the waste and barcode flags.
 */
package za.co.pelbeto.server;

public final class SummaryBucket {
    public final Integer stationNumber;
    public final Integer packInstructionFileNumber;
    public final boolean isWaste;
    public final boolean isBarcode;

    public double totalKgs;
    public int totalCount;
    public int rowCount;

    public SummaryBucket(Integer stationNumber,
                         Integer packInstructionFileNumber,
                         boolean isWaste,
                         boolean isBarcode) {
        this.stationNumber = stationNumber;
        this.packInstructionFileNumber = packInstructionFileNumber;
        this.isWaste = isWaste;
        this.isBarcode = isBarcode;
    }

    /**
     * Each call counts as one row, whatever the count passed in.
     */
    public void add(double kgs, int count) {
        this.totalKgs += kgs;
        this.totalCount += count;
        this.rowCount++;
    }

    public String key() {
        // Null numbers render as "null". For example, station 3 with no file number, waste and not
        // barcode gives "3:null:true:false".
        return stationNumber + ":" + packInstructionFileNumber + ":" + isWaste + ":" + isBarcode;
    }
}
