/*
 * Holds one station's identity, state and per-station tallies as a mutable bean. Values go in
 * through setters, each of which returns the same instance so calls can be chained, and come out
 * through plain getters. The only logic is ordering: compareTo sorts by station number, and
 * compare delegates to it, so an instance serves as both its own Comparable and a Comparator. The
 * class is marked as a JWebMP Angular data type. No field is validated or derived from another, so
 * every total, percentage and timestamp reads back exactly as it was set.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.time.OffsetDateTime;
import java.util.Comparator;

/**
 * Because the class is both Comparator and Comparable, any instance can be passed where a
 * comparator is needed, as in list.sort(someDto). The instance used as the comparator plays no
 * part in the result.
 */
@SuppressWarnings("MissingJavadoc")
@NgDataType
public class StationDetailsDTO implements Comparator<StationDetailsDTO>, Comparable<StationDetailsDTO>, INgDataType<StationDetailsDTO>

    {
        private String id;
        /**
         * Grader and station numbers are boxed, so either can be null. Only stationNumber affects
         * ordering.
         */
        private Integer graderNumber;

        private Integer stationNumber;

        private String stationFullName;
        private String stationShortName;

        /**
         * These are three-state Boolean values (null, true, false) and stay null until set.
         * Unboxing a null in a test such as if (dto.getEnabled()) throws NullPointerException.
         */
        private Boolean enabled;
        private Boolean selected;

        private String status;

        /**
         * The counts are primitive ints, so an unset count reads as 0 rather than absent, unlike
         * the Double tallies below.
         */
        private int staffCountAtStation;

        private int entriesCountAtStation;

        /**
         * This is primitive and defaults to false until set.
         */
        private boolean unallocatedHasValues;

        private String lineName;

    /**
     * The Double tallies from here on start null and stay null until set. Arithmetic that unboxes
     * one that was never set throws NullPointerException.
     */
    private Double totalScannedCount;

    private Double scannedBoxes;

    private Double scannedPallets;

    private Double totalScannedWeight;

    private Double scannedEkwEquivalent;

    private Double totalWasteCount;

    private Double totalWasteWeight;

    /**
     * Nothing here computes this from the waste and scanned totals. It holds whatever value the
     * setter was last given.
     */
    private Double wastePercentageBarcode;

    /**
     * The timestamp keeps the offset it was set with and is null until set.
     */
    private OffsetDateTime timeOfLateScannedTransaction;

    private Double totalWeighedCount;

    private Double weighedBoxes;

    private Double weighedPallets;

    private Double totalWeighedWeight;

    private Double weighedEkwCount;

    private Double scannedEkwCount;

    private Double weighedEkwEquivalent;

    private Double wastePercentageVsScale;

    private Double locks;

        /**
         * This timestamp is also null until set and keeps its original offset.
         */
        private OffsetDateTime timeOfLastWeighedTransaction;

        /**
         * Getters hand back the stored value directly. Every field type is primitive or immutable
         * (String, Integer, Boolean, Double, OffsetDateTime), so a caller cannot change this
         * object through a returned value.
         */
        public String getId()
        {
            return id;
        }

        public Integer getGraderNumber()
        {
            return graderNumber;
        }

        public Integer getStationNumber()
        {
            return stationNumber;
        }

        public String getStationFullName()
        {
            return stationFullName;
        }

        public String getStationShortName()
        {
            return stationShortName;
        }

        public Boolean getEnabled()
        {
            return enabled;
        }

        public Boolean getSelected()
        {
            return selected;
        }

        public String getStatus()
        {
            return status;
        }

        /**
         * This returns 0 when the count was never set, so it cannot tell "unset" from "zero".
         */
        public int getStaffCountAtStation()
        {
            return staffCountAtStation;
        }

        public int getEntriesCountAtStation()
        {
            return entriesCountAtStation;
        }

        /**
         * This uses the is- prefix that bean conventions give a primitive boolean, unlike the
         * Boolean getters above, which use get-.
         */
        public boolean isUnallocatedHasValues()
        {
            return unallocatedHasValues;
        }

        public String getLineName()
        {
            return lineName;
        }

        public Double getTotalScannedCount()
        {
            return totalScannedCount;
        }

        public Double getScannedBoxes()
        {
            return scannedBoxes;
        }

        public Double getScannedPallets()
        {
            return scannedPallets;
        }

        public Double getTotalScannedWeight()
        {
            return totalScannedWeight;
        }

        public Double getScannedEkwEquivalent()
        {
            return scannedEkwEquivalent;
        }

        public Double getTotalWasteCount()
        {
            return totalWasteCount;
        }

        public Double getTotalWasteWeight()
        {
            return totalWasteWeight;
        }

        public Double getWastePercentageBarcode()
        {
            return wastePercentageBarcode;
        }

        public OffsetDateTime getTimeOfLateScannedTransaction()
        {
            return timeOfLateScannedTransaction;
        }

        public Double getTotalWeighedCount()
        {
            return totalWeighedCount;
        }

        public Double getWeighedBoxes()
        {
            return weighedBoxes;
        }

        public Double getWeighedPallets()
        {
            return weighedPallets;
        }

        public Double getTotalWeighedWeight()
        {
            return totalWeighedWeight;
        }

        public Double getWeighedEkwCount()
        {
            return weighedEkwCount;
        }

        public Double getScannedEkwCount()
        {
            return scannedEkwCount;
        }

        public Double getWeighedEkwEquivalent()
        {
            return weighedEkwEquivalent;
        }

        public Double getWastePercentageVsScale()
        {
            return wastePercentageVsScale;
        }

        public Double getLocks()
        {
            return locks;
        }

        public OffsetDateTime getTimeOfLastWeighedTransaction()
        {
            return timeOfLastWeighedTransaction;
        }

        /**
         * Each setter stores its argument unchanged and returns this, so an instance can be built
         * in one chain, for example new
         * StationDetailsDTO().setId(x).setStationNumber(4).setEnabled(true).
         */
        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setId(String id)
        {
            this.id = id;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setGraderNumber(Integer graderNumber)
        {
            this.graderNumber = graderNumber;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setStationNumber(Integer stationNumber)
        {
            this.stationNumber = stationNumber;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setStationFullName(String stationFullName)
        {
            this.stationFullName = stationFullName;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setStationShortName(String stationShortName)
        {
            this.stationShortName = stationShortName;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setEnabled(Boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setSelected(Boolean selected)
        {
            this.selected = selected;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setStatus(String status)
        {
            this.status = status;
            return this;
        }

        /**
         * No range check is made, so negative counts are stored as given.
         */
        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setStaffCountAtStation(int staffCountAtStation)
        {
            this.staffCountAtStation = staffCountAtStation;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setEntriesCountAtStation(int entriesCountAtStation)
        {
            this.entriesCountAtStation = entriesCountAtStation;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setUnallocatedHasValues(boolean unallocatedHasValues)
        {
            this.unallocatedHasValues = unallocatedHasValues;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setLineName(String lineName)
        {
            this.lineName = lineName;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalScannedCount(Double totalScannedCount)
        {
            this.totalScannedCount = totalScannedCount;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setScannedBoxes(Double scannedBoxes)
        {
            this.scannedBoxes = scannedBoxes;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setScannedPallets(Double scannedPallets)
        {
            this.scannedPallets = scannedPallets;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalScannedWeight(Double totalScannedWeight)
        {
            this.totalScannedWeight = totalScannedWeight;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setScannedEkwEquivalent(Double scannedEkwEquivalent)
        {
            this.scannedEkwEquivalent = scannedEkwEquivalent;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalWasteCount(Double totalWasteCount)
        {
            this.totalWasteCount = totalWasteCount;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalWasteWeight(Double totalWasteWeight)
        {
            this.totalWasteWeight = totalWasteWeight;
            return this;
        }

        /**
         * Any value is accepted, including values above 100 or negative ones, and it is not
         * checked against the waste or scanned totals.
         */
        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWastePercentageBarcode(Double wastePercentageBarcode)
        {
            this.wastePercentageBarcode = wastePercentageBarcode;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTimeOfLateScannedTransaction(OffsetDateTime timeOfLateScannedTransaction)
        {
            this.timeOfLateScannedTransaction = timeOfLateScannedTransaction;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalWeighedCount(Double totalWeighedCount)
        {
            this.totalWeighedCount = totalWeighedCount;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWeighedBoxes(Double weighedBoxes)
        {
            this.weighedBoxes = weighedBoxes;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWeighedPallets(Double weighedPallets)
        {
            this.weighedPallets = weighedPallets;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTotalWeighedWeight(Double totalWeighedWeight)
        {
            this.totalWeighedWeight = totalWeighedWeight;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWeighedEkwCount(Double weighedEkwCount)
        {
            this.weighedEkwCount = weighedEkwCount;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setScannedEkwCount(Double scannedEkwCount)
        {
            this.scannedEkwCount = scannedEkwCount;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWeighedEkwEquivalent(Double weighedEkwEquivalent)
        {
            this.weighedEkwEquivalent = weighedEkwEquivalent;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setWastePercentageVsScale(Double wastePercentageVsScale)
        {
            this.wastePercentageVsScale = wastePercentageVsScale;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setLocks(Double locks)
        {
            this.locks = locks;
            return this;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationDetailsDTO setTimeOfLastWeighedTransaction(OffsetDateTime timeOfLastWeighedTransaction)
        {
            this.timeOfLastWeighedTransaction = timeOfLastWeighedTransaction;
            return this;
        }

        /**
         * Orders by station number, a station without one first.
         */
        @Override
        public int compareTo(StationDetailsDTO o)
        {
            // Comparator.comparing reads each station number, and nullsFirst places a null number
            // before every non-null one, with the rest in natural Integer order. For example,
            // stations numbered 3, null and 1 sort to null, 1, 3. Two stations with the same
            // number compare as 0 whatever their other fields, so a TreeSet using this ordering
            // keeps only one of them. A null DTO, as opposed to a null number, throws
            // NullPointerException when its number is read.
            return Comparator.comparing(StationDetailsDTO::getStationNumber, Comparator.nullsFirst(Comparator.naturalOrder())).compare(this, o);
        }

        @Override
        public int compare(StationDetailsDTO a, StationDetailsDTO b)
        {
            // The instance this is called on is ignored, and the call goes to a's compareTo, so a
            // must not be null.
            return a.compareTo(b);
        }
    }
