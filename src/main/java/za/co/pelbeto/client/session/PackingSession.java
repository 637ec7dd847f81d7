/*
 * Keeps a session's lines in insertion order, keyed by line id, and answers station lookups by
 * walking those lines, so a station belongs to the session only through the line that holds it.
 * The result maps and the bonus rules are created lazily on first read, so state loaded from JSON
 * without them still works and the ResultsTotals sums see empty maps rather than null. The farm
 * and shed references are transient and must be set again after loading; their setters copy the
 * ids that are stored. Setters return J, the concrete subclass, so calls can be chained.
 */
package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * One packing session of a shed: planned, started, then finalized. It holds its lines (each with
 * its stations), the bonus rules, and the session's own running totals per pack instruction, read
 * the way a station reads its own. Its state is stored as JSON of the fields; the farm and shed
 * objects are not part of it, only their ids.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingSession<J extends PackingSession<J>>
        extends FarmClient<J>
        implements ResultsTotals
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private String reportName;
    private UUID stateId;
    private UUID timeSheetsResourceId;
    private UUID farmId;
    private UUID packshedId;
    private boolean compressed;
    private boolean system;
    private OffsetDateTime planningDate;
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
    /**
     * New sessions start as planned; isSessionActive treats every status other than finalized as
     * active.
     */
    private PackingSessionStatus status = PackingSessionStatus.PackingSessionPlanned;
    private PackingSessionBonusStructureDTO bonusStructure;
    /**
     * The LinkedHashMap keeps lines in the order they were first added, and putting a line with an
     * existing id replaces that line in place.
     */
    private Map<UUID, SessionLine> lineMap = new LinkedHashMap<>();
    /**
     * The result maps are keyed by pack instruction id and start null; their getters create them
     * on first read.
     */
    private Map<UUID, ScaleTotalsType> scaleResults;
    private Map<UUID, BarcodeTotalsType> barcodeResults;
    private Map<UUID, ScaleTotalsType> intakeScaleResults;
    private Map<UUID, BarcodeTotalsType> intakeBarcodeResults;
    private Map<UUID, WasteTotalsType> wasteResults;
    /**
     * Transient and ignored by Jackson, so this is null after loading until setFarm is called
     * again; farmId is what survives.
     */
    @JsonIgnore
    private transient Farm<?> farm;
    @JsonIgnore
    private transient PackingShed<?> packshed;

    /**
     * Also records the farm's id, which the stored state keeps.
     */
    public J setFarm(Farm<?> farm)
    {
        this.farm = farm;
        // A null farm clears the reference but leaves the stored farmId unchanged.
        if (farm != null)
        {
            this.farmId = farm.getId();
        }
        // This unchecked cast is correct only when J is the runtime class of this object.
        return (J) this;
    }

    /**
     * Also records the shed's id, which the stored state keeps.
     */
    public J setPackshed(PackingShed<?> packshed)
    {
        this.packshed = packshed;
        if (packshed != null)
        {
            this.packshedId = packshed.getId();
        }
        return (J) this;
    }

    /**
     * Rebuilds the report name when asked to, or when there is none: the session name and the day
     * it started, or was planned, such as "Morning 2026-01-05".
     */
    public String getReportName(boolean rebuild)
    {
        // The name is cached in the field, so later changes to the name or the dates show only
        // after a rebuild; when no date is set and name is null, the field stays null and is
        // rebuilt on every call.
        if (rebuild || reportName == null)
        {
            OffsetDateTime day = startDate != null ? startDate : planningDate;
            // toLocalDate takes the day in the stored offset, not in the server's zone, so a start
            // at 23:30 at +02:00 keeps that local day.
            reportName = day == null ? name : name + " " + day.toLocalDate();
        }
        return reportName;
    }

    /**
     * Planned and started sessions are active; a finalized one is not.
     */
    public boolean isSessionActive()
    {
        return status != PackingSessionStatus.PackingSessionFinalized;
    }

    /**
     * Created with the default rules on first use, as the totals do.
     */
    public PackingSessionBonusStructureDTO getBonusStructure()
    {
        // A missing bonus structure, as after loading JSON that left it out, is replaced by a
        // default one and kept, so repeated calls return the same object.
        if (bonusStructure == null)
        {
            bonusStructure = new PackingSessionBonusStructureDTO();
        }
        return bonusStructure;
    }

    public Map<UUID, SessionLine> getLineMap()
    {
        // Recreated when loading or a setter left it null, so callers never receive null.
        if (lineMap == null)
        {
            lineMap = new LinkedHashMap<>();
        }
        return lineMap;
    }

    public Collection<SessionLine> getLines()
    {
        // This is a live view, so removing from it removes the line from the session.
        return getLineMap().values();
    }

    public J addLine(SessionLine line)
    {
        // A null line throws here; a line whose id is already present replaces the earlier one
        // without moving it.
        getLineMap().put(line.getId(), line);
        return (J) this;
    }

    public SessionLine getLine(UUID lineId)
    {
        return getLineMap().get(lineId);
    }

    /**
     * The line the station is on, or null when no line has it.
     */
    public SessionLine getLine(Integer stationNumber)
    {
        // Lines are searched in insertion order, and the first line holding the number wins; null
        // entries are skipped.
        for (SessionLine line : getLines())
        {
            if (line != null && line.getStation(stationNumber) != null)
            {
                return line;
            }
        }
        return null;
    }

    /**
     * Station number to the id of the line it is on.
     */
    public Map<Integer, UUID> getStationsToLineMap()
    {
        // The TreeMap sorts by station number; if two lines both hold a number, the later line in
        // the order overwrites the earlier one.
        Map<Integer, UUID> map = new TreeMap<>();
        for (SessionLine line : getLines())
        {
            line.getStationsMap().keySet().forEach(stationNumber -> map.put(stationNumber, line.getId()));
        }
        return map;
    }

    /**
     * The station with that number on any line, or null when it is not assigned to a line.
     */
    public Station<?> getStation(Integer stationNumber)
    {
        SessionLine line = getLine(stationNumber);
        return line == null ? null : line.getStation(stationNumber);
    }

    public List<Station<?>> getStations()
    {
        // Collects a fresh list in line order, and in station-number order within each line;
        // changing the list does not change the lines.
        List<Station<?>> stations = new ArrayList<>();
        getLines().forEach(line -> stations.addAll(line.getStations()));
        return stations;
    }

    /**
     * The stations on lines that are enabled.
     */
    public List<Station<?>> getStationsEnabled()
    {
        List<Station<?>> stations = new ArrayList<>();
        // Stations on disabled lines are left out here, but they still appear in getStations.
        getLines().stream().filter(SessionLine::isEnabled).forEach(line -> stations.addAll(line.getStations()));
        return stations;
    }

    public Map<UUID, ScaleTotalsType> getScaleResults()
    {
        // The assignment sits inside the conditional so that the created map is kept, and later
        // writes through the returned map are stored.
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
            // The waste entry sits under WASTE_KEY, where getWasteResult looks for it; without it,
            // getWasteResult returns null, and getTargetKg and the waste totals throw.
            wasteResults.put(WASTE_KEY, new WasteTotalsType());
        }
        return wasteResults;
    }

    /**
     * The EKW target scaled by targetReachEKW, as on a station.
     */
    public double getTargetKg()
    {
        // For example, a waste-entry target of 100 and a targetReachEKW of 15 give 1500 kg.
        return getWasteResult().getTarget() * getWasteResult().getBonusStructure().getTargetReachEKW();
    }

    public double getTotalScannedCount()
    {
        // Sums each barcode entry's totalScannedCount; the int sum is widened to double on return.
        return getBarcodeResults().values().stream().mapToInt(BarcodeTotalsType::getTotalScannedCount).sum();
    }

    /**
     * The earliest weighed unit on the scale or waste entries, in local time; null before any.
     */
    public LocalDateTime getTimeOfFirstWeighedTransaction()
    {
        // Scale and waste entries are merged and those without a time are skipped; min compares
        // instants, and toLocalDateTime keeps the winning value's own offset clock rather than
        // converting to the server's zone.
        return Stream.concat(getScaleResults().values().stream(), getWasteResults().values().stream())
                     .map(Totals::getTimeOfFirstWeighedTransaction)
                     .filter(Objects::nonNull)
                     .min(OffsetDateTime::compareTo)
                     .map(OffsetDateTime::toLocalDateTime)
                     .orElse(null);
    }

    /**
     * The earliest scanned unit, in local time; null before any.
     */
    public LocalDateTime getTimeOfFirstScannedTransaction()
    {
        return getBarcodeResults().values().stream()
                                  .map(Totals::getTimeOfFirstWeighedTransaction)
                                  .filter(Objects::nonNull)
                                  .min(OffsetDateTime::compareTo)
                                  .map(OffsetDateTime::toLocalDateTime)
                                  .orElse(null);
    }

    /**
     * The latest weighed unit on the scale or waste entries; null before any.
     */
    public OffsetDateTime getTimeOfLastWeighedTransaction()
    {
        // Same merge as the first-weighed time, but the offset is kept, so the result can still be
        // compared as an instant.
        return Stream.concat(getScaleResults().values().stream(), getWasteResults().values().stream())
                     .map(Totals::getTimeOfLastWeighedTransaction)
                     .filter(Objects::nonNull)
                     .max(OffsetDateTime::compareTo)
                     .orElse(null);
    }

    /**
     * The latest scanned unit; null before any.
     */
    public OffsetDateTime getTimeOfLateScannedTransaction()
    {
        return getBarcodeResults().values().stream()
                                  .map(Totals::getTimeOfLastWeighedTransaction)
                                  .filter(Objects::nonNull)
                                  .max(OffsetDateTime::compareTo)
                                  .orElse(null);
    }
}
