/*
 * Converts the packing-session domain model (sessions, lines, stations, pack instructions,
 * materials, blocks and their scale, barcode and waste totals) into web DTOs, and a few DTOs back
 * into domain objects. MapStruct generates the implementation of the abstract methods from their
 * mapping annotations, and callers reach it through INSTANCE. A session is mapped by nesting
 * calls: the session mapping maps each line, each line maps its stations, and each station maps
 * its results, its pack instruction group and its block group. The default methods do the work
 * annotations cannot: they merge hourly totals, copy blocks field by field, fill today's scan
 * counts, and derive a station status from the grader found through the Guice context.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.db.abstraction.builders.QueryBuilderSCD;
import com.guicedee.client.IGuiceContext;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.mapstruct.AfterMapping;
import org.mapstruct.BeanMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.IterableMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.BarcodeBatchSummaryDTO;
import za.co.pelbeto.web.dto.BlockDTO;
import za.co.pelbeto.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.MaterialDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.StationDetailsDTO;
import za.co.pelbeto.web.dto.StationSelectDTO;
import za.co.pelbeto.web.dto.session.BlockGroupDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Mapper
public interface TypeMappings
{
    /**
     * Mappers.getMapper loads the MapStruct-generated implementation of this interface, so every
     * caller shares this one instance instead of constructing a mapper.
     */
    TypeMappings INSTANCE = Mappers.getMapper( TypeMappings.class );

    /**
     * The line's instructions are read through its assigned pack instruction group rather than
     * from the line itself, and missingGraders is left unset on the DTO.
     */
    @Mappings({@Mapping(target = "instructions", source = "assignedPackInstructionGroup.mappedInstructions"),
               @Mapping(target = "missingGraders", ignore = true)})
    PackingSessionLineDTO toLinesDTO(SessionLine line);

    /**
     * Flattens the material's nested images object into flat DTO fields, for example
     * images.imageNumber becomes file and images.fileSize becomes size.
     */
    @Mappings({@Mapping(target = "id", source = "id"),
               @Mapping(target = "imageId", source = "images.id"),
               @Mapping(target = "checksum", source = "images.checksum"),
               @Mapping(target = "originalFileChecksum", source = "images.originalFileChecksum"),
               @Mapping(target = "size", source = "images.fileSize"),
               @Mapping(target = "file", source = "images.imageNumber"),
               @Mapping(target = "extension", source = "images.extension"),
               @Mapping(target = "required", source = "images.missingGraders")})
    MaterialDTO toMaterialList(Material<?> material);

    @InheritInverseConfiguration
    Material toMaterial(MaterialDTO materials);

    StationSelectDTO toGraderSelectDTO(Grader grader);

    /**
     * MapStruct maps each element through toGraderSelectDTO, because that is the method that turns
     * one Grader into a StationSelectDTO.
     */
    List<StationSelectDTO> toGradersSelectList(Collection<Grader> grader);

    @Mappings({@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
               @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
               @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
               @Mapping(target = "wastePercentageVsScale", source = "scaleWastePercentage"),
               @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),
               @Mapping(target = "totalWasteWeight", source = "totalWasteWeight"),
               @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
               @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
               @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
               @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
               @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
               @Mapping(target = "totalScannedCount", source = "barcodeTotalCount"),
               @Mapping(target = "totalWeighedWeight", source = "totalWeighedWeight")
    })
    @Named("stationDetail")
    StationDetailsDTO toStationDetailDTO(Station station);

    @IterableMapping(qualifiedByName = "stationDetail")
    List<StationDetailsDTO> toStationDetailDTOs(List<Station> station);

    /**
     * Session variant of the station detail mapping. It writes the scale waste percentage to
     * wastePercentageScale instead of wastePercentageVsScale, and maps the pack instruction group
     * through the reduced "packGroupSession" mapping rather than the full one.
     */
    @Mappings({@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
               @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
               @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
               @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
               @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),
               @Mapping(target = "totalWasteWeight", source = "totalWasteWeight"),
               @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
               @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
               @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
               @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
               @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
               @Mapping(target = "totalScannedCount", source = "barcodeTotalCount"),
               @Mapping(target = "totalWeighedWeight", source = "totalWeighedWeight"),
               @Mapping(target = "packInstructionGroupDTO", source = "packInstructionGroup", qualifiedByName = "packGroupSession")
    })
    @Named("stationDetailSession")
    za.co.pelbeto.web.dto.session.StationDetailsDTO toStationDetailSessionDTO(Station station);

    /**
     * Selects toStationDetailSessionDTO for each element by name, for the same reason as
     * toStationDetailDTOs.
     */
    @IterableMapping(qualifiedByName = "stationDetailSession")
    List<za.co.pelbeto.web.dto.session.StationDetailsDTO> toStationDetailSessionDTOs(List<Station> station);

    /**
     * MapStruct applies this method wherever an OffsetDateTime source fills a LocalDateTime
     * target, and it delegates the conversion to QueryBuilderSCD.
     */
    default LocalDateTime toLocalDateTime(OffsetDateTime offsetDateTime)
    {
        return QueryBuilderSCD.convertToLocalDateTime(offsetDateTime);
    }

    @Named("packGroupFull")
    PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup group);

    PackInstructionGroup toPackingGroup(PackInstructionGroupDTO group);

    @Mapping(target = "missingGraderInformation", source = "missingGraderInformation")
    PackInstructionDTO toSessionLineInstruction(PackInstruction group);

    /**
     * missingGraderInformation is ignored, so a PackInstruction built from a DTO does not take the
     * grader list from it.
     */
    @Mapping(target = "missingGraderInformation", ignore = true)
    PackInstruction toPackInstruction(PackInstructionDTO group);

    /**
     * MapStruct calls this after toSessionLineInstruction has filled the DTO, so the summary
     * copied by the normal mapping already exists. This method then overwrites its today-only
     * counters from the daily summary dated with the current date.
     */
    @AfterMapping
    default void populateTodayScans(PackInstruction source, @MappingTarget PackInstructionDTO target)
    {
        if (source == null || target == null)
        {
            return;
        }
        // The today counters live on the mapped summary, so with no summary there is nothing to
        // fill.
        BarcodeBatchSummaryDTO summaryDTO = target.getSummary();
        if (summaryDTO == null)
        {
            return;
        }
        Map<LocalDate, BarcodeBatchSummary> daily = source.getDailySummaries();
        if (daily == null || daily.isEmpty())
        {
            // Missing or empty daily data still sets explicit zero counts and an empty map, so the
            // DTO never carries null today-values once a summary exists.
            summaryDTO.setBarcodesScannedToday(0);
            summaryDTO.setGraderScannedBarcodesToday(new HashMap<>());
            return;
        }
        // LocalDate.now() uses the JVM default time zone. Example: if the map holds only
        // yesterday's entry, daily.get(today) returns null and the next branch reports 0.
        LocalDate today = LocalDate.now();
        BarcodeBatchSummary todaySummary = daily.get(today);
        if (todaySummary == null)
        {
            summaryDTO.setBarcodesScannedToday(0);
            summaryDTO.setGraderScannedBarcodesToday(new HashMap<>());
            return;
        }
        summaryDTO.setBarcodesScannedToday(todaySummary.getBarcodesScanned());
        Map<Integer, Integer> gradersToday = todaySummary.getGraderScannedBarcodes();
        // The map is copied, so changes to the domain summary's grader counts after mapping do not
        // show in the DTO.
        summaryDTO.setGraderScannedBarcodesToday(gradersToday == null ? new HashMap<>() : new HashMap<>(gradersToday));
    }

    // Explicit mapper for missing grader details. Returns a DTO with only the grader id populated.
    default InstructionMissingGraderDetailsDTO toInstructionMissingGraderDetailsDTO(UUID id)
    {
        // A null id gives a null DTO, not a DTO whose grader id is null.
        if (id == null)
        {
            return null;
        }
        InstructionMissingGraderDetailsDTO dto = new InstructionMissingGraderDetailsDTO();
        dto.setGraderId(id);
        return dto;
    }

    /**
     * Builds the whole-session results. target comes from the bonus structure's EKW target, and
     * the two hourly breakdowns come from the named methods "scale" and "barcode", each of which
     * receives the whole session.
     */
    @Mappings({@Mapping(target = "packingSessionId", source = "id"),
               @Mapping(target = "target", source = "bonusStructure.numberOfUnitsOfTargetReachEKW"),
               @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
               @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
               @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
               @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
               @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
               @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
               @Mapping(target = "scannedBonusCents", source="barcodeTotalBonusCents"),

               @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
               @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
               @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
               @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
               @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
               @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
               @Mapping(target = "weighedBonusCents", source="scaleTotalBonusCents"),

               @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
               @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),
               @Mapping(target = "wastePercentageVsScale", source = "scaleWastePercentage" ),
               @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage" ),
               @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction"),
               @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstScannedTransaction"),
               @Mapping(target = "perHourWeighedTotals", source = "results", qualifiedByName = "scale"),
               @Mapping(target = "perHourScannedTotals", source = "results", qualifiedByName = "barcode")
    })
    ResultsDTO toResultsDTO(PackingSession<?> results);

    /**
     * Merges the hourly totals of every scale result into one ascending time series. Each hour key
     * is reduced to its local date-time, and all totals for that hour are added into one
     * ResultsDTO. Example: two scales that both report 08:00 give a single 08:00 entry holding
     * both totals.
     */
    @Named("scale")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        // A null session gives an empty map, not null, so the DTO's hourly field is never null
        // from this path.
        if (results == null)
        {
            return out;
        }
        for (ScaleTotalsType value : results.getScaleResults().values())
        {
            value.getPerHourTotals()
                 .forEach((key, value2) -> {
                     LocalDateTime ldt = key.toLocalDateTime();
                     // The first total seen for an hour creates that hour's bucket, and every
                     // later total for the same hour is passed to the same bucket's add.
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     // value2's static type picks the toResultsDTO overload, so scale hourly
                     // totals fill only the weighed fields of the DTO that is added.
                     out.get(ldt).add(toResultsDTO(value2));
                 });
        }
        return out;
    }

    /**
     * Same merge as getPerHourTotals, but over the session's barcode results, so the buckets carry
     * scanned fields.
     */
    @Named("barcode")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourBarcodeTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null)
        {
            return out;
        }

        for (BarcodeTotalsType value : results.getBarcodeResults().values())
        {
            value.getPerHourTotals()
                 .forEach((key, value2) -> {
                     LocalDateTime ldt = key.toLocalDateTime();
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     out.get(ldt).add(toResultsDTO(value2));
                 });
        }
        return out;
    }

    /**
     * Same merge over the session's waste results, filling only the waste count and weight through
     * the WasteTotalsType overload.
     */
    @Named("waste")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourWasteTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null)
        {
            return out;
        }
        for (WasteTotalsType value : results.getWasteResults().values())
        {
            value.getPerHourTotals()
                 .forEach((key, value2) -> {
                     LocalDateTime ldt = key.toLocalDateTime();
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     out.get(ldt).add(toResultsDTO(value2));
                 });
        }
        return out;
    }

    /**
     * Line-level results use the same field names as the session mapping, but target comes from
     * the line's own targetEkw and packingSessionId is left unset.
     */
    @Mappings({@Mapping(target = "packingSessionId", ignore = true),
               @Mapping(target = "target", source = "targetEkw"),
               @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
               @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
               @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
               @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
               @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
               @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
               @Mapping(target = "scannedBonusCents", source="barcodeTotalBonusCents"),

               @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
               @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
               @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
               @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
               @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
               @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
               @Mapping(target = "weighedBonusCents", source="scaleTotalBonusCents"),

               @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
               @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),
               @Mapping(target = "wastePercentageVsScale", source = "scaleWastePercentage" ),
               @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage" )
    })
    ResultsDTO toResultsDTO(SessionLine sessionLine);

    /**
     * Station-level results. Unlike the line mapping, totalWasteWeight is read from the station's
     * totalWasteWeight property, not from wasteTotalKg.
     */
    @Mappings({@Mapping(target = "packingSessionId", ignore = true),
               @Mapping(target = "target", source = "targetEkw"),
               @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
               @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
               @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
               @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
               @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
               @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
               @Mapping(target = "scannedBonusCents", source="barcodeTotalBonusCents"),

               @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
               @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
               @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
               @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
               @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
               @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
               @Mapping(target = "weighedBonusCents", source="scaleTotalBonusCents"),

               @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
               @Mapping(target = "totalWasteWeight", source = "totalWasteWeight"),
               @Mapping(target = "wastePercentageVsScale", source = "scaleWastePercentage" ),
               @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage" )
    })
    ResultsDTO toResultsDTO(Station<?> station);

    /**
     * Only scanned fields and the scanned first-transaction time are mapped explicitly here; other
     * DTO fields are filled only where a source property has the same name. The scanned time is
     * read from the source property named timeOfFirstWeighedTransaction.
     */
    @Mappings({@Mapping(target = "scannedUnits", source = "unitCount"),
               @Mapping(target = "scannedBoxes", source = "scannedBoxes"),
               @Mapping(target = "scannedPallets", source = "scannedPallets"),
               @Mapping(target = "scannedBonusEkw", source = "scannedBonusEkw"),
               @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
               @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
               @Mapping(target = "scannedBonusCents", source="scannedBonusCents"),
               @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(BarcodeTotalsType barcodesTotal);

    /**
     * Scale counterpart of the barcode mapping: unitCount becomes weighedUnits, and the weighed
     * fields are copied one to one.
     */
    @Mappings({@Mapping(target = "weighedUnits", source = "unitCount"),
               @Mapping(target = "weighedBoxes", source = "weighedBoxes"),
               @Mapping(target = "weighedPallets", source = "weighedPallets"),
               @Mapping(target = "weighedBonusEkw", source = "weighedBonusEkw"),
               @Mapping(target = "weighedEkwCount", source = "weighedEkwCount"),
               @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
               @Mapping(target = "weighedBonusCents", source="weighedBonusCents"),
               @Mapping(target="timeOfFirstWeighedTransaction",source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(ScaleTotalsType totals);

    /**
     * A waste total's unitCount becomes totalWasteCount, so the getPerHourWasteTotals buckets
     * count waste units.
     */
    @Mappings({@Mapping(target = "totalWasteCount", source = "unitCount"),
               @Mapping(target="totalWasteWeight",source = "totalWasteWeight")})
    ResultsDTO toResultsDTO(WasteTotalsType totals);

    @InheritConfiguration
    void updateWithBarcode(@MappingTarget ResultsDTO target, BarcodeTotalsType totals);

    /**
     * Likewise inherits the ScaleTotalsType mappings and writes the weighed fields into the given
     * DTO in place.
     */
    @InheritConfiguration
    void updateWithScale(@MappingTarget ResultsDTO target, ScaleTotalsType totals);

    /**
     * No explicit mappings, so only SessionTotals properties whose names match ResultsDTO fields
     * are copied.
     */
    ResultsDTO toResultsDTO(SessionTotals totals);

    BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary in);

    BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO in);

    /**
     * ignoreByDefault sets only the listed targets, so a new field added to PackingSessionDTO
     * stays empty until it is mapped here. The generated method returns null for a null session
     * before the expressions run. The lines expression copies the line map's values into a list.
     */
    @BeanMapping(ignoreByDefault = true)
    @Mappings({@Mapping(target = "id", source = "id"),
               @Mapping(target = "name", source = "reportName"),
               @Mapping(target = "planningDate", source = "planningDate"),
               @Mapping(target = "startDate", source = "startDate"),
               @Mapping(target = "endDate", source = "endDate"),
               @Mapping(target = "status", source = "status"),
               @Mapping(target = "results", expression = "java(toResultsDTO(session))"),
               @Mapping(target = "lines", expression = "java(toPackingSessionLineDTOs(new java.util.ArrayList<>(session.getLineMap().values())))")
    })
    PackingSessionDTO toPackingSessionDTO(PackingSession<?> session);

    /**
     * Builds the line DTO from its name and id, the reduced pack group mapping, a list of the
     * station map's values, and the line-level results overload. All other fields stay unset.
     */
    @BeanMapping(ignoreByDefault = true)
    @Mappings({@Mapping(target = "id", source = "id"),
               @Mapping(target = "name", source = "name"),
               @Mapping(target = "packInstructionGroupDTO", expression = "java(toPackingSessionGroupDTO(line.getAssignedPackInstructionGroup()))"),
               @Mapping(target = "stations", expression = "java(toPackingSessionStationDTOs(new java.util.ArrayList<>(line.getStationsMap().values())))"),
               @Mapping(target = "results", expression = "java(toResultsDTO(line))")
    })
    PackingSessionLineDTO toPackingSessionLineDTO(SessionLine line);

    /**
     * A null collection gives an immutable empty list, so callers must not add to it. Lines are
     * mapped in the collection's iteration order.
     */
    default List<PackingSessionLineDTO> toPackingSessionLineDTOs(Collection<SessionLine> lines)
    {
        if (lines == null)
        {
            return Collections.emptyList();
        }
        List<PackingSessionLineDTO> out = new ArrayList<>();
        for (SessionLine l : lines)
        {
            out.add(toPackingSessionLineDTO(l));
        }
        return out;
    }

    /**
     * Reduced group mapping: only the id, the five instruction slots, the checksum and a name
     * taken from getDetailName() are set.
     */
    @BeanMapping(ignoreByDefault = true)
    @Mappings({@Mapping(target = "id", source = "id"),
               @Mapping(target = "name", expression = "java(group.getDetailName())"),
               @Mapping(target = "instruction1", source = "instruction1"),
               @Mapping(target = "instruction2", source = "instruction2"),
               @Mapping(target = "instruction3", source = "instruction3"),
               @Mapping(target = "instruction4", source = "instruction4"),
               @Mapping(target = "instruction5", source = "instruction5"),
               @Mapping(target = "checksum", source = "checksum")
    })
    @Named("packGroupSession")
    PackInstructionGroupDTO toPackingSessionGroupDTO(PackInstructionGroup group);

    /**
     * Every listed field comes straight from the station except status, which computeStationStatus
     * derives from the station's grader at mapping time, so mapping the same station twice can
     * give two different statuses.
     */
    @BeanMapping(ignoreByDefault = true)
    @Mappings({@Mapping(target = "id", source = "id"),
               // Station/grader basic fields
               @Mapping(target = "stationNumber", source = "stationNumber"),
               @Mapping(target = "graderNumber", source = "graderNumber"),
               @Mapping(target = "staffCountAtStation", source = "staffCountAtStation"),
               // Status is derived from the associated grader
               @Mapping(target = "status", expression = "java(computeStationStatus(station))"),
               // Station names
               @Mapping(target = "stationFullName", source = "stationFullName"),
               @Mapping(target = "stationShortName", source = "stationShortName"),
               // Results and nested groups
               @Mapping(target = "results", expression = "java(toResultsDTO(station))"),
               @Mapping(target = "packInstructionGroup", expression = "java(toPackingSessionGroupDTO(station.getPackInstructionGroup()))"),
               @Mapping(target = "intake", source = "intake"),
               @Mapping(target = "blockGroup", expression = "java(toBlockGroupDTO(station.getBlockGroup()))")
    })
    PackingSessionStationDTO toPackingSessionStationDTO(Station<?> station);

    /**
     * Same null rule as toPackingSessionLineDTOs: null input gives an immutable empty list.
     */
    default List<PackingSessionStationDTO> toPackingSessionStationDTOs(List<Station<?>> stations)
    {
        if (stations == null)
        {
            return Collections.emptyList();
        }
        List<PackingSessionStationDTO> out = new ArrayList<>();
        for (Station<?> s : stations)
        {
            out.add(toPackingSessionStationDTO(s));
        }
        return out;
    }

    /**
     * Copies only the five block slots; every other BlockGroupDTO field stays unset.
     */
    @BeanMapping(ignoreByDefault = true)
    @Mappings({@Mapping(target = "block1", source = "block1"),
               @Mapping(target = "block2", source = "block2"),
               @Mapping(target = "block3", source = "block3"),
               @Mapping(target = "block4", source = "block4"),
               @Mapping(target = "block5", source = "block5")
    })
    BlockGroupDTO toBlockGroupDTO(BlockGroup group);

    /**
     * Manual mapping for Block -> BlockDTO. Each field is read best-effort
     * inside its own try/catch, so a failing read leaves that field unset.
     */
    default BlockDTO toBlockDTO(Block b)
    {
        // A null block maps to null rather than to an empty DTO.
        if (b == null) return null;
        BlockDTO dto = new BlockDTO();

        // best-effort reads
        try { dto.setId(b.getId()); } catch (Throwable ignored) {}
        try { dto.setBlockNumber(b.getBlockNumber()); } catch (Throwable ignored) {}
        try { dto.setName(b.getName()); } catch (Throwable ignored) {}
        // Numeric reads pass through safeInt or safeDouble, which return their argument unchanged,
        // null included.
        try { dto.setPlantYear(safeInt(b.getPlantYear())); } catch (Throwable ignored) {}
        try { dto.setYear(safeInt(b.getYear())); } catch (Throwable ignored) {}
        try { dto.setVariety(b.getVariety()); } catch (Throwable ignored) {}
        try { dto.setRootStock(b.getRootStock()); } catch (Throwable ignored) {}
        try { dto.setBetweenRow(safeDouble(b.getBetweenRow())); } catch (Throwable ignored) {}
        try { dto.setInRow(safeDouble(b.getInRow())); } catch (Throwable ignored) {}
        try { dto.setTotalStocks(safeInt(b.getTotalStocks())); } catch (Throwable ignored) {}
        try { dto.setArea(safeDouble(b.getArea())); } catch (Throwable ignored) {}
        try { dto.setWateringSystem(b.getWateringSystem()); } catch (Throwable ignored) {}
        try { dto.setShade(b.getShade()); } catch (Throwable ignored) {}
        // cultivar fields are left empty
        try { dto.setCultivarId(null); } catch (Throwable ignored) {}
        try { dto.setCultivarName(null); } catch (Throwable ignored) {}
        try { dto.setBerryWeight(b.getBerryWeight()); } catch (Throwable ignored) {}
        try { dto.setBerrySizeLow(b.getBerrySizeLow()); } catch (Throwable ignored) {}
        try { dto.setBerrySizeHigh(b.getBerrySizeHigh()); } catch (Throwable ignored) {}
        try { dto.setLowLimit(b.getLowLimit()); } catch (Throwable ignored) {}
        try { dto.setHighLimit(b.getHighLimit()); } catch (Throwable ignored) {}
        try { dto.setTareLowLimit(b.getTareLowLimit()); } catch (Throwable ignored) {}
        try { dto.setTareHighLimit(b.getTareHighLimit()); } catch (Throwable ignored) {}
        try { dto.setLockoutLowLimit(b.getLockoutLowLimit()); } catch (Throwable ignored) {}
        try { dto.setLockoutDelay(b.getLockoutDelay()); } catch (Throwable ignored) {}
        try { dto.setFileNumber(b.getFileNumber()); } catch (Throwable ignored) {}
        try { dto.setChecksum(b.getChecksum()); } catch (Throwable ignored) {}
        try { dto.setDeleted(b.isDeleted()); } catch (Throwable ignored) {}
        try { dto.setMissingGraders(b.getMissingGraders()); } catch (Throwable ignored) {}
        // missing grader detail list, skipping null entries
        try
        {
            // The whole list is built inside one outer try and is set only after the loop ends, so
            // an exception outside the per-field guards leaves missingGraderInformation unset
            // entirely. A null source list also leaves it unset, not empty.
            List<InstructionMissingGraderDetails> md = b.getMissingGraderInformation();
            if (md != null)
            {
                ArrayList<InstructionMissingGraderDetailsDTO> mgList = new ArrayList<>();
                for (InstructionMissingGraderDetails d : md)
                {
                    if (d == null) continue;
                    InstructionMissingGraderDetailsDTO gd = new InstructionMissingGraderDetailsDTO();
                    try { gd.setStationNumber(d.getStationNumber()); } catch (Throwable ignored) {}
                    try { gd.setGraderId(d.getGraderId()); } catch (Throwable ignored) {}
                    try { gd.setGraderNumber(d.getGraderNumber()); } catch (Throwable ignored) {}
                    try { gd.setLineId(d.getLineId()); } catch (Throwable ignored) {}
                    try { gd.setLineName(d.getLineName()); } catch (Throwable ignored) {}
                    try { gd.setStatus(d.getStatus()); } catch (Throwable ignored) {}
                    try { gd.setNote(d.getNote()); } catch (Throwable ignored) {}
                    // Each entry is added even if all its field reads failed, so one grader entry
                    // in the source list always gives one DTO entry in the output.
                    mgList.add(gd);
                }
                dto.setMissingGraderInformation(mgList);
            }
        }
        catch (Throwable ignored) {}
        // lastModified is read outside the list's try, so a failure while building the list does
        // not stop this field from being set.
        try { dto.setLastModified(b.getLastModified()); } catch (Throwable ignored) {}
        return dto;
    }

    // small helpers
    default Integer safeInt(Integer v) { return v == null ? null : v; }
    /**
     * Like safeInt, this returns its argument unchanged, including null.
     */
    default Double safeDouble(Double v) { return v == null ? null : v; }

    // Derives the station status from its grader's last stats time and status,
    // falling back to the station user state when no grader can be resolved
    default String computeStationStatus(Station<?> s)
    {
        if (s == null)
        {
            return null;
        }
        // The station's user state is the result whenever the farm, packing shed, grader number or
        // grader cannot be resolved, and also when the outer catch runs.
        String fallback = null;
        try
        {
            try
            {
                fallback = s.getStationUserState();
            }
            catch (Throwable ignored)
            {
                fallback = null;
            }
            Farm<?> farmObj = null;
            try
            {
                // The Farm is looked up in the Guice context on every call; without it no grader
                // can be found, so the fallback is returned.
                farmObj = IGuiceContext.get(Farm.class);
            }
            catch (Throwable ignored)
            {
                farmObj = null;
            }
            if (farmObj == null)
            {
                return fallback;
            }
            PackingShed<?> shed = null;
            try
            {
                shed = farmObj.getSystemPackingShed();
            }
            catch (Throwable ignored)
            {
                shed = null;
            }
            if (shed == null)
            {
                return fallback;
            }
            Integer stationNumber = null;
            try
            {
                stationNumber = s.getStationNumber();
            }
            catch (Throwable ignored)
            {
                stationNumber = null;
            }
            // The grader number is the station number plus one. Example: station 0 gives grader 1,
            // and station 4 gives grader 5. A null station number gives -1, and a station number
            // of -1 gives 0; both lead to the station's own graderNumber.
            int graderNum = stationNumber != null ? stationNumber + 1 : -1;
            if (graderNum <= 0)
            {
                try
                {
                    graderNum = s.getGraderNumber();
                }
                catch (Throwable ignored)
                {
                }
            }
            // If neither source gives a positive number there is no grader to ask, so the user
            // state is returned.
            if (graderNum <= 0)
            {
                return fallback;
            }
            Grader grader = null;
            try
            {
                grader = shed.getGrader(graderNum);
            }
            catch (Throwable ignored)
            {
                grader = null;
            }
            if (grader == null)
            {
                return fallback;
            }
            LocalDateTime last = null;
            try
            {
                last = grader.getLastStatsTime();
            }
            catch (Throwable ignored)
            {
                last = null;
            }
            // A grader that exists but has no last stats time is reported as Failed, not as the
            // fallback.
            if (last == null)
            {
                return GraderStatus.Failed.name();
            }
            long minutes = 0;
            try
            {
                // toMinutes truncates toward zero. Example: 10 minutes 40 seconds gives 10, which
                // is not above 10, so the result is GraderResponseMissing; 11 minutes gives
                // Failed. A stats time in the future gives a negative value and falls through to
                // the grader's own status.
                minutes = Duration.between(last, LocalDateTime.now()).toMinutes();
            }
            catch (Throwable ignored)
            {
                minutes = 0;
            }
            if (minutes > 10)
            {
                return GraderStatus.Failed.name();
            }
            if (minutes > 5)
            {
                return GraderStatus.GraderResponseMissing.name();
            }
            // Within five minutes the grader's own status is reported, or the user state if the
            // grader has none.
            GraderStatus gs = null;
            try { gs = grader.getStatus(); } catch (Throwable ignored) { gs = null; }
            return gs != null ? gs.name() : fallback;
        }
        catch (Throwable e)
        {
            // Any failure that the inner guards do not catch still returns the user state rather
            // than throwing out of a mapping call.
            return fallback;
        }
    }
}
