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
import za.co.pelbeto.client.session.totals.Totals;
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
public class SessionLine extends FarmClient<SessionLine>
{
    private static final long serialVersionUID = 1L;

    /**
     * The key of the one waste entry, as on a station.
     */
    static final UUID WASTE_KEY = UUID.fromString("00000000-0000-0000-0000-000000000000");

    private UUID id;
    private String name;
    private String status;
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
        if (stationsMap == null)
        {
            stationsMap = new TreeMap<>();
        }
        return stationsMap;
    }

    public List<Station<?>> getStations()
    {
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
            for (SessionLine line : packingSession.getLines())
            {
                if (line != this)
                {
                    line.getStationsMap().remove(station.getStationNumber());
                }
            }
        }
        station.setLineName(name);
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
            wasteResults.put(WASTE_KEY, new WasteTotalsType());
        }
        return wasteResults;
    }

    public WasteTotalsType getWasteResult()
    {
        return getWasteResults().get(WASTE_KEY);
    }

    public double getTargetEkw()
    {
        return getWasteResult().getTarget();
    }

    public int getBarcodeTotalCount()
    {
        return getBarcodeResults().values().stream().mapToInt(BarcodeTotalsType::getScannedUnits).sum();
    }

    public double getBarcodeTotalBoxes()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBoxes).sum();
    }

    public double getBarcodeTotalPallets()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedPallets).sum();
    }

    public double getBarcodeTotalBonusEkw()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBonusEkw).sum();
    }

    public double getBarcodeTotalEkwCount()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedEkwCount).sum();
    }

    public double getBarcodeTotalEkwEquivalent()
    {
        return getBarcodeResults().values().stream().mapToDouble(Totals::getUnitWeighedKgEkwEquivalent).sum();
    }

    public double getBarcodeTotalBonusCents()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getScannedBonusCents).sum();
    }

    public double getBarcodeTotalKg()
    {
        return getBarcodeResults().values().stream().mapToDouble(Totals::getUnitWeighedKg).sum();
    }

    public int getScaleTotalCount()
    {
        return getScaleResults().values().stream().mapToInt(Totals::getUnitCount).sum();
    }

    public double getScaleTotalBoxes()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBoxes).sum();
    }

    public double getScaleTotalPallets()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedPallets).sum();
    }

    public double getScaleTotalBonusEkw()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBonusEkw).sum();
    }

    public double getScaleTotalEkwCount()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedEkwCount).sum();
    }

    public double getScaleTotalEkwEquivalent()
    {
        return getScaleResults().values().stream().mapToDouble(Totals::getUnitWeighedKgEkwEquivalent).sum();
    }

    public double getScaleTotalBonusCents()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getWeighedBonusCents).sum();
    }

    public double getScaleTotalKg()
    {
        return getScaleResults().values().stream().mapToDouble(Totals::getUnitWeighedKg).sum();
    }

    public double getWasteTotalCount()
    {
        return getWasteResult().getUnitCount();
    }

    public double getWasteTotalKg()
    {
        return getWasteResult().getUnitWeighedKg();
    }

    /**
     * Waste share of scale plus waste weight, 0 without scale weight, as on a station.
     */
    public double getScaleWastePercentage()
    {
        return getScaleTotalKg() == 0.0 ? 0.0 : getWasteTotalKg() / (getScaleTotalKg() + getWasteTotalKg()) * 100.0;
    }

    public double getBarcodeWastePercentage()
    {
        return getBarcodeTotalKg() == 0.0 ? 0.0 : getWasteTotalKg() / (getBarcodeTotalKg() + getWasteTotalKg()) * 100.0;
    }

    public int getTotalScannedCount()
    {
        return getBarcodeResults().values().stream().mapToInt(BarcodeTotalsType::getTotalScannedCount).sum();
    }

    public double getTotalWeighedCount()
    {
        return getScaleResults().values().stream().mapToInt(ScaleTotalsType::getTotalWeighedCount).sum();
    }

    public double getTotalScannedWeight()
    {
        return getBarcodeResults().values().stream().mapToDouble(BarcodeTotalsType::getTotalScannedWeight).sum();
    }

    public double getTotalWeighedWeight()
    {
        return getScaleResults().values().stream().mapToDouble(ScaleTotalsType::getTotalWeighedWeight).sum();
    }
}
