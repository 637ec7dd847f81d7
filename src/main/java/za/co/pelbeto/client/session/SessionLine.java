/*
 * Stores its stations in a TreeMap keyed by station number. addStation keeps each number on at
 * most one line of the session it is given, by removing that number from the session's other lines
 * first. The result maps are created lazily, with the waste entry seeded, so the ResultsTotals
 * sums work on a new or freshly loaded line. Jackson reads and writes the fields directly, so the
 * getters' lazy creation does not run during loading.
 */
package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;

/**
 * A line of a packing session: the stations on it, the pack instruction group its graders pack,
 * and the line's own running totals per pack instruction. The totals are read the way a station
 * reads its own.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class SessionLine extends FarmClient<SessionLine> implements ResultsTotals
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private String status;
    /**
     * New lines are enabled; PackingSession.getStationsEnabled leaves out the stations of disabled
     * lines.
     */
    private boolean enabled = true;
    private PackInstructionGroup packInstructionGroup;
    /**
     * Station number to station, in station order.
     */
    private Map<Integer, Station<?>> stationsMap = new TreeMap<>();
    private Map<UUID, ScaleTotalsType> scaleResults;
    private Map<UUID, BarcodeTotalsType> barcodeResults;
    private Map<UUID, ScaleTotalsType> intakeScaleResults;
    private Map<UUID, BarcodeTotalsType> intakeBarcodeResults;
    private Map<UUID, WasteTotalsType> wasteResults;

    /**
     * The group assigned to the line's graders; null while none is.
     */
    public PackInstructionGroup getAssignedPackInstructionGroup()
    {
        return packInstructionGroup;
    }

    public Map<Integer, Station<?>> getStationsMap()
    {
        // Recreated when loading left it null, keeping station-number order.
        if (stationsMap == null)
        {
            stationsMap = new TreeMap<>();
        }
        return stationsMap;
    }

    public List<Station<?>> getStations()
    {
        // Returns a copy in station-number order, so adding to or removing from it does not change
        // the line.
        return new ArrayList<>(getStationsMap().values());
    }

    /**
     * The station with that number on this line, or null.
     */
    public Station<?> getStation(Integer stationNumber)
    {
        return getStationsMap().get(stationNumber);
    }

    /**
     * Puts the station on this line under its number and names the line on it. A station is on one
     * line of a session only, so it leaves the session's other lines.
     */
    public SessionLine addStation(Station<?> station, PackingSession<?> packingSession)
    {
        if (packingSession != null)
        {
            // Removal is by station number, so any station with the same number on another line is
            // dropped, whether or not it is the same object; with a null session no other line is
            // touched.
            for (SessionLine line : packingSession.getLines())
            {
                // This line is skipped by reference, so the put below is the only change made to
                // it.
                if (line != this)
                {
                    line.getStationsMap().remove(station.getStationNumber());
                }
            }
        }
        // The line's current name is copied onto the station; renaming the line later does not
        // update stations already added.
        station.setLineName(name);
        // An existing station with the same number on this line is replaced.
        getStationsMap().put(station.getStationNumber(), station);
        return this;
    }

    public Map<UUID, ScaleTotalsType> getScaleResults()
    {
        return scaleResults == null ? scaleResults = new HashMap<>() : scaleResults;
    }

    public Map<UUID, BarcodeTotalsType> getBarcodeResults()
    {
        return barcodeResults == null ? barcodeResults = new HashMap<>() : barcodeResults;
    }

    public Map<UUID, ScaleTotalsType> getIntakeScaleResults()
    {
        return intakeScaleResults == null ? intakeScaleResults = new HashMap<>() : intakeScaleResults;
    }

    public Map<UUID, BarcodeTotalsType> getIntakeBarcodeResults()
    {
        return intakeBarcodeResults == null ? intakeBarcodeResults = new HashMap<>() : intakeBarcodeResults;
    }

    /**
     * Seeds the one waste entry on first use, as a station does.
     */
    public Map<UUID, WasteTotalsType> getWasteResults()
    {
        if (wasteResults == null)
        {
            wasteResults = new HashMap<>();
            // Without this entry, getWasteResult returns null and the line's waste totals throw.
            wasteResults.put(WASTE_KEY, new WasteTotalsType());
        }
        return wasteResults;
    }

    public int getTotalScannedCount()
    {
        // Returns int here, where PackingSession's version of the same sum returns double.
        return getBarcodeResults().values().stream().mapToInt(BarcodeTotalsType::getTotalScannedCount).sum();
    }
}
