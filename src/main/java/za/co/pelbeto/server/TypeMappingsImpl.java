/*
 * Converts between the packing-line domain objects (sessions, lines, stations, graders, pack
 * instructions, materials, barcode summaries and scale, barcode and waste totals) and the web DTOs
 * sent to and read from clients. Each public method that returns a value gives null for a null
 * argument, builds a new target object and copies fields one at a time. Along the way it turns
 * UUIDs into strings, statuses into their name() and numbers into values passed through safeInt or
 * safeDouble. Larger mappers delegate to smaller ones: a packing session maps its results, then
 * each line, each station, the station's pack instruction group, each of that group's five
 * instructions, and each instruction's images and barcode summaries. The class keeps no state
 * between calls, but the two update methods write into a ResultsDTO the caller passes in, so the
 * order of those two calls decides which shared values remain.
 */
package za.co.pelbeto.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.BarcodeBatchSummaryDTO;
import za.co.pelbeto.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.MaterialDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.StationDetailsDTO;
import za.co.pelbeto.web.dto.StationSelectDTO;
import za.co.pelbeto.web.dto.session.BlockGroupDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * Declares no fields, so no call leaves anything behind for the next one. Helpers such as safeInt,
 * safeDouble, toLocalDateTime, populateTodayScans and computeStationStatus are called here but not
 * declared here, so they come from TypeMappings or a supertype.
 */
public class TypeMappingsImpl implements TypeMappings {

    /**
     * Builds the flat line view. The line's assigned group is reduced to its list of mapped
     * instructions, each mapped through toSessionLineInstruction. Stations go through
     * toPackingSessionStationDTOs, and the scale, barcode and waste result maps each have their
     * own converter. Compare toPackingSessionLineDTO, which keeps the group as one nested DTO and
     * fills a single aggregate results object instead.
     */
    @Override
    public PackingSessionLineDTO toLinesDTO(SessionLine line) {
        // A null line yields null rather than an empty DTO, so callers must check before reading
        // fields.
        if ( line == null ) {
            return null;
        }

        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();

        // When the line has no assigned group, the helper returns null and
        // packInstructionListToPackInstructionDTOList passes that null through, so instructions
        // end up null rather than an empty list.
        List<PackInstruction> mappedInstructions = lineAssignedPackInstructionGroupMappedInstructions( line );
        packingSessionLineDTO.setInstructions( packInstructionListToPackInstructionDTOList( mappedInstructions ) );
        // The id is sent as UUID.toString(), the hyphenated 36-character form. The guard keeps
        // toString from being called on a null id, which would throw, and leaves the DTO id unset
        // instead.
        if ( line.getId() != null ) {
            packingSessionLineDTO.setId( line.getId().toString() );
        }
        packingSessionLineDTO.setName( line.getName() );
        packingSessionLineDTO.setStations( toPackingSessionStationDTOs( line.getStations() ) );
        packingSessionLineDTO.setScaleResults( uUIDScaleTotalsTypeMapToResultsDTO( line.getScaleResults() ) );
        packingSessionLineDTO.setBarcodeResults( uUIDBarcodeTotalsTypeMapToResultsDTO( line.getBarcodeResults() ) );
        packingSessionLineDTO.setWasteResults( uUIDWasteTotalsTypeMapToResultsDTO( line.getWasteResults() ) );
        return packingSessionLineDTO;
    }

    /**
     * Maps one Material to the flat MaterialDTO used by clients. The nested MaterialImage's fields
     * are lifted onto the DTO itself through the materialImages* helpers, each of which reads
     * getImages() and yields null (or 0) when the material has no image. toMaterial reverses this
     * by rebuilding the image from the same flat fields.
     */
    @Override
    public MaterialDTO toMaterialList(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        // imageId is taken from the nested image, not from the material; with no image it stays
        // unset.
        UUID id = materialImagesId( material );
        if ( id != null ) {
            materialDTO.setImageId( id.toString() );
        }
        // The DTO names differ from the image's: size carries fileSize, file carries imageNumber
        // and required carries missingGraders. A renamed field must therefore be changed here and
        // in materialDTOToMaterialImage together.
        materialDTO.setChecksum( safeInt( materialImagesChecksum( material ) ) );
        materialDTO.setOriginalFileChecksum( safeInt( materialImagesOriginalFileChecksum( material ) ) );
        materialDTO.setSize( safeInt( materialImagesFileSize( material ) ) );
        materialDTO.setFile( safeInt( materialImagesImageNumber( material ) ) );
        materialDTO.setExtension( materialImagesExtension( material ) );
        // materialImagesMissingGraders returns a primitive 0 rather than null when there is no
        // image, so required is always fed a number.
        materialDTO.setRequired( safeInt( materialImagesMissingGraders( material ) ) );
        materialDTO.setName( material.getName() );
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    /**
     * Rebuilds a Material from a MaterialDTO. The nested image is created from the DTO's flat
     * fields by materialDTOToMaterialImage, which builds a new MaterialImage for any non-null DTO.
     * A DTO with no image data therefore still yields a material whose image object exists.
     */
    @Override
    public Material toMaterial(MaterialDTO materialDTO) {
        if ( materialDTO == null ) {
            return null;
        }

        Material material = new Material();

        material.setImages( materialDTOToMaterialImage( materialDTO ) );
        if ( materialDTO.getId() != null ) {
            // UUID.fromString throws IllegalArgumentException for a string that is not a valid
            // UUID, so a malformed id from the client fails the whole mapping. Only null is
            // skipped by the check.
            material.setId( UUID.fromString( materialDTO.getId() ) );
        }
        material.setName( materialDTO.getName() );
        if ( materialDTO.getImageId() != null ) {
            // The same imageId string is parsed twice, here onto the material and again in
            // materialDTOToMaterialImage onto the image, so both hold equal UUID values.
            material.setImageId( UUID.fromString( materialDTO.getImageId() ) );
        }
        if ( materialDTO.getMaterialCategoryId() != null ) {
            material.setMaterialCategoryId( UUID.fromString( materialDTO.getMaterialCategoryId() ) );
        }

        return material;
    }

    /**
     * Builds one grader selection row. The id becomes its UUID string, and the status becomes its
     * name(), so the client sees the constant's declared name; renaming a status constant changes
     * the value sent out.
     */
    @Override
    public StationSelectDTO toGraderSelectDTO(Grader grader) {
        if ( grader == null ) {
            return null;
        }

        StationSelectDTO stationSelectDTO = new StationSelectDTO();

        if ( grader.getId() != null ) {
            stationSelectDTO.setId( grader.getId().toString() );
        }
        // Grader and station numbers pass through safeInt, while enabled and selected are copied
        // straight from the boolean accessors.
        stationSelectDTO.setGraderNumber( safeInt( grader.getGraderNumber() ) );
        stationSelectDTO.setStationNumber( safeInt( grader.getStationNumber() ) );
        stationSelectDTO.setEnabled( grader.isEnabled() );
        stationSelectDTO.setSelected( grader.isSelected() );
        if ( grader.getStatus() != null ) {
            stationSelectDTO.setStatus( grader.getStatus().name() );
        }
        stationSelectDTO.setStationFullName( grader.getStationFullName() );
        stationSelectDTO.setStationShortName( grader.getStationShortName() );

        return stationSelectDTO;
    }

    /**
     * Keeps the size and iteration order of the input collection. A null element becomes a null
     * entry because toGraderSelectDTO maps null to null, and a null collection gives null, not an
     * empty list.
     */
    @Override
    public List<StationSelectDTO> toGradersSelectList(Collection<Grader> list) {
        if ( list == null ) {
            return null;
        }

        // Presized to the input's size so the list does not need to grow while it is filled.
        List<StationSelectDTO> list1 = new ArrayList<StationSelectDTO>( list.size() );
        for ( Grader grader : list ) {
            list1.add( toGraderSelectDTO( grader ) );
        }

        return list1;
    }

    /**
     * Builds the station detail view, renaming the station's scale-side totals to weighed* and its
     * barcode-side totals to scanned*. For example, getScaleTotalBoxes feeds weighedBoxes and
     * getBarcodeTotalBoxes feeds scannedBoxes. toStationDetailSessionDTO fills a same-named DTO
     * from the session package with nearly the same fields plus the pack instruction group.
     */
    @Override
    public StationDetailsDTO toStationDetailDTO(Station station) {
        if ( station == null ) {
            return null;
        }

        StationDetailsDTO stationDetailsDTO = new StationDetailsDTO();

        stationDetailsDTO.setWeighedBoxes( safeDouble( station.getScaleTotalBoxes() ) );
        stationDetailsDTO.setWeighedPallets( safeDouble( station.getScaleTotalPallets() ) );
        stationDetailsDTO.setWeighedEkwEquivalent( safeDouble( station.getWeighedEkwEquivalent() ) );
        // The scale waste percentage goes into wastePercentageVsScale here but into
        // wastePercentageScale in the session DTO, because the two DTO classes name the field
        // differently.
        stationDetailsDTO.setWastePercentageVsScale( safeDouble( station.getScaleWastePercentage() ) );
        stationDetailsDTO.setWastePercentageBarcode( safeDouble( station.getBarcodeWastePercentage() ) );
        stationDetailsDTO.setTotalWasteWeight( safeDouble( station.getTotalWasteWeight() ) );
        stationDetailsDTO.setWeighedEkwCount( safeDouble( station.getScaleTotalEkwCount() ) );
        stationDetailsDTO.setScannedEkwCount( safeDouble( station.getScannedEkwCount() ) );
        stationDetailsDTO.setScannedBoxes( safeDouble( station.getBarcodeTotalBoxes() ) );
        stationDetailsDTO.setScannedPallets( safeDouble( station.getBarcodeTotalPallets() ) );
        stationDetailsDTO.setScannedEkwEquivalent( safeDouble( station.getScannedEkwEquivalent() ) );
        // The barcode total count is cast to double directly instead of going through safeDouble,
        // so a count of 42 arrives as 42.0.
        stationDetailsDTO.setTotalScannedCount( (double) station.getBarcodeTotalCount() );
        stationDetailsDTO.setTotalWeighedWeight( safeDouble( station.getTotalWeighedWeight() ) );
        if ( station.getId() != null ) {
            stationDetailsDTO.setId( station.getId().toString() );
        }
        stationDetailsDTO.setGraderNumber( safeInt( station.getGraderNumber() ) );
        stationDetailsDTO.setStationNumber( safeInt( station.getStationNumber() ) );
        stationDetailsDTO.setStationFullName( station.getStationFullName() );
        stationDetailsDTO.setStationShortName( station.getStationShortName() );
        stationDetailsDTO.setSelected( station.isSelected() );
        stationDetailsDTO.setStaffCountAtStation( safeInt( station.getStaffCountAtStation() ) );
        stationDetailsDTO.setLineName( station.getLineName() );
        stationDetailsDTO.setTotalScannedWeight( safeDouble( station.getTotalScannedWeight() ) );
        stationDetailsDTO.setTotalWasteCount( safeDouble( station.getTotalWasteCount() ) );
        // Both transaction times are passed to the DTO without any conversion, unlike the
        // toLocalDateTime calls used for totals types.
        stationDetailsDTO.setTimeOfLateScannedTransaction( station.getTimeOfLateScannedTransaction() );
        stationDetailsDTO.setTotalWeighedCount( safeDouble( station.getTotalWeighedCount() ) );
        stationDetailsDTO.setTimeOfLastWeighedTransaction( station.getTimeOfLastWeighedTransaction() );

        return stationDetailsDTO;
    }

    /**
     * Maps each station in list order; a null list gives null, and a null element gives a null
     * entry.
     */
    @Override
    public List<StationDetailsDTO> toStationDetailDTOs(List<Station> stations) {
        if ( stations == null ) {
            return null;
        }

        List<StationDetailsDTO> list = new ArrayList<StationDetailsDTO>( stations.size() );
        for ( Station station : stations ) {
            list.add( toStationDetailDTO( station ) );
        }

        return list;
    }

    /**
     * Session-view variant of toStationDetailDTO, built into the StationDetailsDTO class of the
     * web.dto.session package; the fully qualified name keeps it apart from the imported class of
     * the same name. Besides the totals, it nests the station's pack instruction group through
     * toPackingSessionGroupDTO, so the group's name is included.
     */
    @Override
    public za.co.pelbeto.web.dto.session.StationDetailsDTO toStationDetailSessionDTO(Station station) {
        if ( station == null ) {
            return null;
        }

        za.co.pelbeto.web.dto.session.StationDetailsDTO stationDetailsDTO = new za.co.pelbeto.web.dto.session.StationDetailsDTO();

        stationDetailsDTO.setWeighedBoxes( safeDouble( station.getScaleTotalBoxes() ) );
        stationDetailsDTO.setWeighedPallets( safeDouble( station.getScaleTotalPallets() ) );
        stationDetailsDTO.setWeighedEkwEquivalent( safeDouble( station.getWeighedEkwEquivalent() ) );
        stationDetailsDTO.setWastePercentageScale( safeDouble( station.getScaleWastePercentage() ) );
        stationDetailsDTO.setWastePercentageBarcode( safeDouble( station.getBarcodeWastePercentage() ) );
        stationDetailsDTO.setTotalWasteWeight( safeDouble( station.getTotalWasteWeight() ) );
        stationDetailsDTO.setWeighedEkwCount( safeDouble( station.getScaleTotalEkwCount() ) );
        stationDetailsDTO.setScannedEkwCount( safeDouble( station.getScannedEkwCount() ) );
        stationDetailsDTO.setScannedBoxes( safeDouble( station.getBarcodeTotalBoxes() ) );
        stationDetailsDTO.setScannedPallets( safeDouble( station.getBarcodeTotalPallets() ) );
        stationDetailsDTO.setScannedEkwEquivalent( safeDouble( station.getScannedEkwEquivalent() ) );
        stationDetailsDTO.setTotalScannedCount( (double) station.getBarcodeTotalCount() );
        stationDetailsDTO.setTotalWeighedWeight( safeDouble( station.getTotalWeighedWeight() ) );
        // A station with no group gets a null packInstructionGroupDTO, because
        // toPackingSessionGroupDTO returns null for null.
        stationDetailsDTO.setPackInstructionGroupDTO( toPackingSessionGroupDTO( station.getPackInstructionGroup() ) );
        if ( station.getId() != null ) {
            stationDetailsDTO.setId( station.getId().toString() );
        }
        stationDetailsDTO.setStationNumber( safeInt( station.getStationNumber() ) );
        stationDetailsDTO.setGraderNumber( safeInt( station.getGraderNumber() ) );
        stationDetailsDTO.setStaffCountAtStation( safeInt( station.getStaffCountAtStation() ) );
        stationDetailsDTO.setLineName( station.getLineName() );
        stationDetailsDTO.setTotalScannedWeight( safeDouble( station.getTotalScannedWeight() ) );
        stationDetailsDTO.setTotalWasteCount( safeDouble( station.getTotalWasteCount() ) );
        stationDetailsDTO.setTimeOfLateScannedTransaction( station.getTimeOfLateScannedTransaction() );
        stationDetailsDTO.setTotalWeighedCount( safeDouble( station.getTotalWeighedCount() ) );
        stationDetailsDTO.setTimeOfLastWeighedTransaction( station.getTimeOfLastWeighedTransaction() );

        return stationDetailsDTO;
    }

    /**
     * Maps each station in list order into the session-package DTO; a null list gives null.
     */
    @Override
    public List<za.co.pelbeto.web.dto.session.StationDetailsDTO> toStationDetailSessionDTOs(List<Station> stations) {
        if ( stations == null ) {
            return null;
        }

        List<za.co.pelbeto.web.dto.session.StationDetailsDTO> list = new ArrayList<za.co.pelbeto.web.dto.session.StationDetailsDTO>( stations.size() );
        for ( Station station : stations ) {
            list.add( toStationDetailSessionDTO( station ) );
        }

        return list;
    }

    /**
     * Maps the group's five fixed instruction slots one by one. A slot holding null stays null in
     * the DTO, so positions are preserved: a group using only slots 1 and 3 gives a DTO with
     * instruction2, instruction4 and instruction5 null. Unlike toPackingSessionGroupDTO, it does
     * not set the group's name.
     */
    @Override
    public PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup packInstructionGroup) {
        if ( packInstructionGroup == null ) {
            return null;
        }

        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();

        packInstructionGroupDTO.setId( packInstructionGroup.getId() );
        packInstructionGroupDTO.setInstruction1( toSessionLineInstruction( packInstructionGroup.getInstruction1() ) );
        packInstructionGroupDTO.setInstruction2( toSessionLineInstruction( packInstructionGroup.getInstruction2() ) );
        packInstructionGroupDTO.setInstruction3( toSessionLineInstruction( packInstructionGroup.getInstruction3() ) );
        packInstructionGroupDTO.setInstruction4( toSessionLineInstruction( packInstructionGroup.getInstruction4() ) );
        packInstructionGroupDTO.setInstruction5( toSessionLineInstruction( packInstructionGroup.getInstruction5() ) );
        packInstructionGroupDTO.setChecksum( safeInt( packInstructionGroup.getChecksum() ) );

        return packInstructionGroupDTO;
    }

    /**
     * Reverse of toPackingGroupDTO. Each of the five instruction DTOs goes through
     * toPackInstruction, and empty slots stay null in the same positions.
     */
    @Override
    public PackInstructionGroup toPackingGroup(PackInstructionGroupDTO packInstructionGroupDTO) {
        if ( packInstructionGroupDTO == null ) {
            return null;
        }

        PackInstructionGroup packInstructionGroup = new PackInstructionGroup();

        packInstructionGroup.setId( packInstructionGroupDTO.getId() );
        packInstructionGroup.setInstruction1( toPackInstruction( packInstructionGroupDTO.getInstruction1() ) );
        packInstructionGroup.setInstruction2( toPackInstruction( packInstructionGroupDTO.getInstruction2() ) );
        packInstructionGroup.setInstruction3( toPackInstruction( packInstructionGroupDTO.getInstruction3() ) );
        packInstructionGroup.setInstruction4( toPackInstruction( packInstructionGroupDTO.getInstruction4() ) );
        packInstructionGroup.setInstruction5( toPackInstruction( packInstructionGroupDTO.getInstruction5() ) );

        return packInstructionGroup;
    }

    /**
     * Maps a full pack instruction for the client, including its missing-grader details, three
     * material images, overall barcode summary and per-day summaries. Both group mappers and the
     * flat instruction list use this method, so a change here shows up in every view that lists
     * instructions.
     */
    @Override
    public PackInstructionDTO toSessionLineInstruction(PackInstruction packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();

        // Each missing-grader entry is mapped in list order; a null list stays null.
        packInstructionDTO.setMissingGraderInformation( instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList( packInstruction.getMissingGraderInformation() ) );
        packInstructionDTO.setId( packInstruction.getId() );
        packInstructionDTO.setName( packInstruction.getName() );
        // fileNumber is an integer on the instruction and a string on the DTO, so 7 becomes "7". A
        // null file number leaves the DTO field unset instead of producing the text "null".
        if ( packInstruction.getFileNumber() != null ) {
            packInstructionDTO.setFileNumber( String.valueOf( packInstruction.getFileNumber() ) );
        }
        packInstructionDTO.setDeleted( packInstruction.isDeleted() );
        packInstructionDTO.setChecksum( safeInt( packInstruction.getChecksum() ) );
        packInstructionDTO.setDescription( packInstruction.getDescription() );
        packInstructionDTO.setBerryWeight( safeDouble( packInstruction.getBerryWeight() ) );
        packInstructionDTO.setBerrySizeLow( safeDouble( packInstruction.getBerrySizeLow() ) );
        packInstructionDTO.setBerrySizeHigh( safeDouble( packInstruction.getBerrySizeHigh() ) );
        packInstructionDTO.setLowLimit( safeDouble( packInstruction.getLowLimit() ) );
        packInstructionDTO.setHighLimit( safeDouble( packInstruction.getHighLimit() ) );
        packInstructionDTO.setUnitWeight( safeDouble( packInstruction.getUnitWeight() ) );
        packInstructionDTO.setUnitsPerPallet( safeInt( packInstruction.getUnitsPerPallet() ) );
        packInstructionDTO.setUnitsPerBox( safeInt( packInstruction.getUnitsPerBox() ) );
        packInstructionDTO.setCentsBonusPerStaffMember( safeDouble( packInstruction.getCentsBonusPerStaffMember() ) );
        packInstructionDTO.setTokenRating( safeDouble( packInstruction.getTokenRating() ) );
        packInstructionDTO.setTokenEkwRate( safeDouble( packInstruction.getTokenEkwRate() ) );
        packInstructionDTO.setTareLowLimit( safeDouble( packInstruction.getTareLowLimit() ) );
        packInstructionDTO.setTareHighLimit( safeDouble( packInstruction.getTareHighLimit() ) );
        packInstructionDTO.setLockoutLowLimit( safeDouble( packInstruction.getLockoutLowLimit() ) );
        packInstructionDTO.setLockoutDelay( safeDouble( packInstruction.getLockoutDelay() ) );
        packInstructionDTO.setMissingGraders( safeInt( packInstruction.getMissingGraders() ) );
        // Each image slot holds a Material mapped by toMaterialList, and an empty slot yields
        // null.
        packInstructionDTO.setImage1( toMaterialList( packInstruction.getImage1() ) );
        packInstructionDTO.setImage2( toMaterialList( packInstruction.getImage2() ) );
        packInstructionDTO.setImage3( toMaterialList( packInstruction.getImage3() ) );
        packInstructionDTO.setSummary( toBarcodeBatchSummaryDTO( packInstruction.getSummary() ) );
        // The daily summaries keep the source map's iteration order, because the result is a
        // LinkedHashMap filled in that order. If the source is a TreeMap, which is what
        // toPackInstruction builds, the DTO lists the days in ascending date order.
        packInstructionDTO.setDailySummaries( localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap( packInstruction.getDailySummaries() ) );
        packInstructionDTO.setBoxCountWarning( safeInt( packInstruction.getBoxCountWarning() ) );
        packInstructionDTO.setBoxCountReached( safeInt( packInstruction.getBoxCountReached() ) );
        packInstructionDTO.setPalletCountWarning( safeInt( packInstruction.getPalletCountWarning() ) );
        packInstructionDTO.setPalletCountReached( safeInt( packInstruction.getPalletCountReached() ) );
        packInstructionDTO.setTotalPrinted( safeInt( packInstruction.getTotalPrinted() ) );
        packInstructionDTO.setTotalScanned( safeInt( packInstruction.getTotalScanned() ) );

        // populateTodayScans runs after every other field, including both summaries, has been set
        // on the instruction and the DTO.
        populateTodayScans(packInstruction, packInstructionDTO);

        return packInstructionDTO;
    }

    /**
     * Rebuilds a PackInstruction from client input. Images go through toMaterial, the overall
     * summary through toBarcodeBatchSummary, and the daily summaries into a date-sorted TreeMap.
     */
    @Override
    public PackInstruction toPackInstruction(PackInstructionDTO packInstructionDTO) {
        if ( packInstructionDTO == null ) {
            return null;
        }

        PackInstruction packInstruction = new PackInstruction();

        packInstruction.setImage1( toMaterial( packInstructionDTO.getImage1() ) );
        packInstruction.setImage2( toMaterial( packInstructionDTO.getImage2() ) );
        packInstruction.setImage3( toMaterial( packInstructionDTO.getImage3() ) );
        packInstruction.setDescription( packInstructionDTO.getDescription() );
        packInstruction.setId( packInstructionDTO.getId() );
        packInstruction.setName( packInstructionDTO.getName() );
        packInstruction.setBerryWeight( safeDouble( packInstructionDTO.getBerryWeight() ) );
        packInstruction.setBerrySizeLow( safeDouble( packInstructionDTO.getBerrySizeLow() ) );
        packInstruction.setBerrySizeHigh( safeDouble( packInstructionDTO.getBerrySizeHigh() ) );
        packInstruction.setLowLimit( safeDouble( packInstructionDTO.getLowLimit() ) );
        packInstruction.setHighLimit( safeDouble( packInstructionDTO.getHighLimit() ) );
        // Integer.parseInt throws NumberFormatException when the text is not a plain whole number:
        // "7" gives 7, but "7a" or " 7" fails. Only null is skipped.
        if ( packInstructionDTO.getFileNumber() != null ) {
            packInstruction.setFileNumber( Integer.parseInt( packInstructionDTO.getFileNumber() ) );
        }
        packInstruction.setUnitWeight( safeDouble( packInstructionDTO.getUnitWeight() ) );
        packInstruction.setUnitsPerPallet( safeInt( packInstructionDTO.getUnitsPerPallet() ) );
        packInstruction.setUnitsPerBox( safeInt( packInstructionDTO.getUnitsPerBox() ) );
        packInstruction.setCentsBonusPerStaffMember( safeDouble( packInstructionDTO.getCentsBonusPerStaffMember() ) );
        packInstruction.setTokenRating( safeDouble( packInstructionDTO.getTokenRating() ) );
        packInstruction.setTokenEkwRate( safeDouble( packInstructionDTO.getTokenEkwRate() ) );
        packInstruction.setTareLowLimit( safeDouble( packInstructionDTO.getTareLowLimit() ) );
        packInstruction.setTareHighLimit( safeDouble( packInstructionDTO.getTareHighLimit() ) );
        packInstruction.setLockoutLowLimit( safeDouble( packInstructionDTO.getLockoutLowLimit() ) );
        packInstruction.setLockoutDelay( safeDouble( packInstructionDTO.getLockoutDelay() ) );
        packInstruction.setChecksum( safeInt( packInstructionDTO.getChecksum() ) );
        // deleted is copied only when the DTO sends a value. A missing flag leaves whatever the
        // new PackInstruction starts with, rather than unboxing null and throwing.
        if ( packInstructionDTO.getDeleted() != null ) {
            packInstruction.setDeleted( packInstructionDTO.getDeleted() );
        }
        packInstruction.setMissingGraders( safeInt( packInstructionDTO.getMissingGraders() ) );
        packInstruction.setSummary( toBarcodeBatchSummary( packInstructionDTO.getSummary() ) );
        // A TreeMap orders entries by LocalDate ascending regardless of the order the client sent,
        // so a later day sent first still ends up after the earlier day.
        packInstruction.setDailySummaries( localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap( packInstructionDTO.getDailySummaries() ) );
        packInstruction.setBoxCountWarning( safeInt( packInstructionDTO.getBoxCountWarning() ) );
        packInstruction.setBoxCountReached( safeInt( packInstructionDTO.getBoxCountReached() ) );
        packInstruction.setPalletCountWarning( safeInt( packInstructionDTO.getPalletCountWarning() ) );
        packInstruction.setPalletCountReached( safeInt( packInstructionDTO.getPalletCountReached() ) );

        return packInstruction;
    }

    /**
     * Session-wide results: barcode totals feed the scanned* fields, and scale totals feed the
     * weighed* fields, alongside waste figures, per-hour series and first-transaction times. The
     * target comes from the session's bonus structure, not from a target getter as in the line and
     * station overloads.
     */
    @Override
    public ResultsDTO toResultsDTO(PackingSession<?> results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        if ( results.getId() != null ) {
            resultsDTO.setPackingSessionId( results.getId().toString() );
        }
        // With no bonus structure, the helper returns null and target is left unset. Otherwise the
        // integer is widened, so 120 becomes 120.0.
        Integer numberOfUnitsOfTargetReachEKW = resultsBonusStructureNumberOfUnitsOfTargetReachEKW( results );
        if ( numberOfUnitsOfTargetReachEKW != null ) {
            resultsDTO.setTarget( (double) numberOfUnitsOfTargetReachEKW );
        }
        resultsDTO.setScannedUnits( safeInt( results.getBarcodeTotalCount() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getBarcodeTotalBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getBarcodeTotalPallets() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getBarcodeTotalBonusEkw() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getBarcodeTotalEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getBarcodeTotalEkwEquivalent() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getBarcodeTotalBonusCents() ) );
        resultsDTO.setWeighedUnits( safeInt( results.getScaleTotalCount() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getScaleTotalBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getScaleTotalPallets() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getScaleTotalBonusEkw() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getScaleTotalEkwCount() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getScaleTotalEkwEquivalent() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getScaleTotalBonusCents() ) );
        resultsDTO.setTotalWasteCount( (int) results.getWasteTotalCount() );
        resultsDTO.setTotalWasteWeight( safeDouble( results.getWasteTotalKg() ) );
        resultsDTO.setWastePercentageVsScale( safeDouble( results.getScaleWastePercentage() ) );
        resultsDTO.setWastePercentageBarcode( safeDouble( results.getBarcodeWastePercentage() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( results.getTimeOfFirstWeighedTransaction() );
        resultsDTO.setTimeOfFirstScannedTransaction( results.getTimeOfFirstScannedTransaction() );
        // The per-hour weighed and scanned series are built by getPerHourTotals and
        // getPerHourBarcodeTotals, each given the whole session.
        resultsDTO.setPerHourWeighedTotals( getPerHourTotals( results ) );
        resultsDTO.setPerHourScannedTotals( getPerHourBarcodeTotals( results ) );
        resultsDTO.setTotalScannedCount( (int) results.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) results.getTotalWeighedCount() );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );

        return resultsDTO;
    }

    /**
     * Line-level results with the same field layout as the session overload, but the target is the
     * line's own getTargetEkw, and no first-transaction times or per-hour series are set. Java
     * selects this overload for a SessionLine argument, as in toPackingSessionLineDTO.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionLine results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTarget( safeDouble( results.getTargetEkw() ) );
        resultsDTO.setScannedUnits( safeInt( results.getBarcodeTotalCount() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getBarcodeTotalBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getBarcodeTotalPallets() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getBarcodeTotalBonusEkw() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getBarcodeTotalEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getBarcodeTotalEkwEquivalent() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getBarcodeTotalBonusCents() ) );
        resultsDTO.setWeighedUnits( safeInt( results.getScaleTotalCount() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getScaleTotalBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getScaleTotalPallets() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getScaleTotalBonusEkw() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getScaleTotalEkwCount() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getScaleTotalEkwEquivalent() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getScaleTotalBonusCents() ) );
        resultsDTO.setTotalWasteCount( (int) results.getWasteTotalCount() );
        resultsDTO.setTotalWasteWeight( safeDouble( results.getWasteTotalKg() ) );
        resultsDTO.setWastePercentageVsScale( safeDouble( results.getScaleWastePercentage() ) );
        resultsDTO.setWastePercentageBarcode( safeDouble( results.getBarcodeWastePercentage() ) );
        resultsDTO.setTotalScannedCount( results.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) results.getTotalWeighedCount() );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );

        return resultsDTO;
    }

    /**
     * Station-level results with the same layout as the line overload; the waste weight is read
     * through getTotalWasteWeight here. toPackingSessionStationDTO calls this overload for each
     * station.
     */
    @Override
    public ResultsDTO toResultsDTO(Station<?> results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTarget( safeDouble( results.getTargetEkw() ) );
        resultsDTO.setScannedUnits( safeInt( results.getBarcodeTotalCount() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getBarcodeTotalBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getBarcodeTotalPallets() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getBarcodeTotalBonusEkw() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getBarcodeTotalEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getBarcodeTotalEkwEquivalent() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getBarcodeTotalBonusCents() ) );
        resultsDTO.setWeighedUnits( safeInt( results.getScaleTotalCount() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getScaleTotalBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getScaleTotalPallets() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getScaleTotalBonusEkw() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getScaleTotalEkwCount() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getScaleTotalEkwEquivalent() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getScaleTotalBonusCents() ) );
        resultsDTO.setTotalWasteCount( (int) results.getWasteTotalCount() );
        resultsDTO.setTotalWasteWeight( safeDouble( results.getTotalWasteWeight() ) );
        resultsDTO.setWastePercentageVsScale( safeDouble( results.getScaleWastePercentage() ) );
        resultsDTO.setWastePercentageBarcode( safeDouble( results.getBarcodeWastePercentage() ) );
        resultsDTO.setTotalScannedCount( safeInt( results.getTotalScannedCount() ) );
        resultsDTO.setTotalWeighedCount( (int) results.getTotalWeighedCount() );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );

        return resultsDTO;
    }

    /**
     * Fills only the scanned side, target and the first-transaction times from a
     * BarcodeTotalsType. Weighed and waste fields keep whatever a new ResultsDTO starts with.
     * updateWithBarcode writes the same fields into an existing DTO instead.
     */
    @Override
    public ResultsDTO toResultsDTO(BarcodeTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setScannedUnits( safeInt( results.getUnitCount() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getScannedBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getScannedPallets() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getScannedBonusEkw() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getScannedEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getScannedEkwEquivalent() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getScannedBonusCents() ) );
        resultsDTO.setTimeOfFirstScannedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
        resultsDTO.setTotalScannedCount( safeInt( results.getTotalScannedCount() ) );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );

        return resultsDTO;
    }

    /**
     * Counterpart for scale totals: fills the weighed side, locks, target and the first weighed
     * time, while scanned and waste fields keep their initial values.
     */
    @Override
    public ResultsDTO toResultsDTO(ScaleTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setWeighedUnits( safeInt( results.getUnitCount() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getWeighedBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getWeighedPallets() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getWeighedBonusEkw() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getWeighedEkwCount() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getWeighedEkwEquivalent() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getWeighedBonusCents() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
        resultsDTO.setTotalWeighedCount( safeInt( results.getTotalWeighedCount() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );
        resultsDTO.setLocks( safeInt( results.getLocks() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );

        return resultsDTO;
    }

    /**
     * Waste totals fill only waste count, waste weight, target and the first weighed time; every
     * scanned and weighed field keeps its initial value.
     */
    @Override
    public ResultsDTO toResultsDTO(WasteTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalWasteCount( safeInt( results.getUnitCount() ) );
        resultsDTO.setTotalWasteWeight( safeDouble( results.getTotalWasteWeight() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );

        return resultsDTO;
    }

    /**
     * Merges barcode totals into a ResultsDTO the caller already holds, so one DTO can collect
     * both sides: call updateWithScale and updateWithBarcode on the same object and each fills its
     * own half. Both methods set target and timeOfFirstWeighedTransaction, so the later call's
     * values win. For example, scale first and then barcode leaves the barcode target in place.
     */
    @Override
    public void updateWithBarcode(ResultsDTO resultsDTO, BarcodeTotalsType results) {
        // A null totals object leaves the DTO unchanged. resultsDTO itself is not checked, so a
        // null DTO paired with non-null totals throws NullPointerException at the first setter.
        if ( results == null ) {
            return;
        }

        resultsDTO.setScannedUnits( safeInt( results.getUnitCount() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getScannedBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getScannedPallets() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getScannedBonusEkw() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getScannedEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getScannedEkwEquivalent() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getScannedBonusCents() ) );
        resultsDTO.setTimeOfFirstScannedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
        resultsDTO.setTotalScannedCount( safeInt( results.getTotalScannedCount() ) );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
    }

    /**
     * Scale half of the merge: fills the weighed fields, locks, target and first weighed time, and
     * leaves in place the scanned fields written by updateWithBarcode.
     */
    @Override
    public void updateWithScale(ResultsDTO resultsDTO, ScaleTotalsType results) {
        if ( results == null ) {
            return;
        }

        resultsDTO.setWeighedUnits( safeInt( results.getUnitCount() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getWeighedBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getWeighedPallets() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getWeighedBonusEkw() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getWeighedEkwCount() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getWeighedEkwEquivalent() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getWeighedBonusCents() ) );
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
        resultsDTO.setTotalWeighedCount( safeInt( results.getTotalWeighedCount() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );
        resultsDTO.setLocks( safeInt( results.getLocks() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );
    }

    /**
     * Maps precomputed session totals. Every figure, including the percentages and the per-side
     * units, boxes and pallets, is read straight from SessionTotals instead of from separate
     * barcode, scale and waste objects.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionTotals results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalScannedCount( safeInt( results.getTotalScannedCount() ) );
        resultsDTO.setTotalWeighedCount( safeInt( results.getTotalWeighedCount() ) );
        resultsDTO.setTotalWasteCount( safeInt( results.getTotalWasteCount() ) );
        resultsDTO.setTotalScannedWeight( safeDouble( results.getTotalScannedWeight() ) );
        resultsDTO.setTotalWeighedWeight( safeDouble( results.getTotalWeighedWeight() ) );
        resultsDTO.setTotalWasteWeight( safeDouble( results.getTotalWasteWeight() ) );
        resultsDTO.setScannedEkwCount( safeDouble( results.getScannedEkwCount() ) );
        resultsDTO.setWeighedEkwCount( safeDouble( results.getWeighedEkwCount() ) );
        resultsDTO.setScannedEkwEquivalent( safeDouble( results.getScannedEkwEquivalent() ) );
        resultsDTO.setWeighedEkwEquivalent( safeDouble( results.getWeighedEkwEquivalent() ) );
        resultsDTO.setLocks( safeInt( results.getLocks() ) );
        resultsDTO.setTarget( safeDouble( results.getTarget() ) );
        resultsDTO.setScannedBonusEkw( safeDouble( results.getScannedBonusEkw() ) );
        resultsDTO.setScannedBonusCents( safeDouble( results.getScannedBonusCents() ) );
        resultsDTO.setWeighedBonusEkw( safeDouble( results.getWeighedBonusEkw() ) );
        resultsDTO.setWeighedBonusCents( safeDouble( results.getWeighedBonusCents() ) );
        resultsDTO.setWeighedUnits( safeInt( results.getWeighedUnits() ) );
        resultsDTO.setWeighedBoxes( safeDouble( results.getWeighedBoxes() ) );
        resultsDTO.setWeighedPallets( safeDouble( results.getWeighedPallets() ) );
        resultsDTO.setScannedUnits( safeInt( results.getScannedUnits() ) );
        resultsDTO.setScannedBoxes( safeDouble( results.getScannedBoxes() ) );
        resultsDTO.setScannedPallets( safeDouble( results.getScannedPallets() ) );
        // Both first-transaction times go through toLocalDateTime, as in the per-type overloads
        // above.
        resultsDTO.setTimeOfFirstWeighedTransaction( toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );
        resultsDTO.setTimeOfFirstScannedTransaction( toLocalDateTime( results.getTimeOfFirstScannedTransaction() ) );
        resultsDTO.setWastePercentageBarcode( safeDouble( results.getWastePercentageBarcode() ) );
        resultsDTO.setWeightPercentageScale( safeDouble( results.getWeightPercentageScale() ) );
        resultsDTO.setWeightPercentageBarcode( safeDouble( results.getWeightPercentageBarcode() ) );

        return resultsDTO;
    }

    /**
     * Copies the two counters and both per-grader maps. Each map is copied into a new
     * LinkedHashMap at this point, so the DTO is not handed the summary's own map objects, and the
     * copies keep the source's iteration order.
     */
    @Override
    public BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary) {
        if ( summary == null ) {
            return null;
        }

        BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();

        barcodeBatchSummaryDTO.setBarcodesCreated( safeInt( summary.getBarcodesCreated() ) );
        barcodeBatchSummaryDTO.setBarcodesScanned( safeInt( summary.getBarcodesScanned() ) );
        Map<Integer, Integer> graderCreatedBarcodes = summary.getGraderCreatedBarcodes();
        if ( graderCreatedBarcodes != null ) {
            barcodeBatchSummaryDTO.setGraderCreatedBarcodes( new LinkedHashMap<Integer, Integer>( graderCreatedBarcodes ) );
        }
        Map<Integer, Integer> graderScannedBarcodes = summary.getGraderScannedBarcodes();
        if ( graderScannedBarcodes != null ) {
            barcodeBatchSummaryDTO.setGraderScannedBarcodes( new LinkedHashMap<Integer, Integer>( graderScannedBarcodes ) );
        }

        return barcodeBatchSummaryDTO;
    }

    /**
     * Builds a BarcodeBatchSummary by adding the DTO's per-grader maps into the maps the new
     * summary exposes through its getters, with no map setter involved. If a getter returns null
     * on a fresh summary, that map's entries are not carried over. Within each map, putAll lets a
     * grader number from the DTO replace any existing entry with the same key.
     */
    @Override
    public BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summary) {
        if ( summary == null ) {
            return null;
        }

        BarcodeBatchSummary barcodeBatchSummary = new BarcodeBatchSummary();

        if ( barcodeBatchSummary.getGraderCreatedBarcodes() != null ) {
            Map<Integer, Integer> graderCreatedBarcodes = summary.getGraderCreatedBarcodes();
            if ( graderCreatedBarcodes != null ) {
                barcodeBatchSummary.getGraderCreatedBarcodes().putAll( graderCreatedBarcodes );
            }
        }
        if ( barcodeBatchSummary.getGraderScannedBarcodes() != null ) {
            Map<Integer, Integer> graderScannedBarcodes = summary.getGraderScannedBarcodes();
            if ( graderScannedBarcodes != null ) {
                barcodeBatchSummary.getGraderScannedBarcodes().putAll( graderScannedBarcodes );
            }
        }

        return barcodeBatchSummary;
    }

    /**
     * Top-level session view: header fields, session-wide results from
     * toResultsDTO(PackingSession), and one line DTO per entry of the session's line map.
     */
    @Override
    public PackingSessionDTO toPackingSessionDTO(PackingSession<?> session) {
        if ( session == null ) {
            return null;
        }

        PackingSessionDTO packingSessionDTO = new PackingSessionDTO();

        packingSessionDTO.setId( session.getId() );
        // The DTO's name comes from the session's report name.
        packingSessionDTO.setName( session.getReportName() );
        packingSessionDTO.setPlanningDate( session.getPlanningDate() );
        packingSessionDTO.setStartDate( session.getStartDate() );
        packingSessionDTO.setEndDate( session.getEndDate() );
        if ( session.getStatus() != null ) {
            packingSessionDTO.setStatus( session.getStatus().name() );
        }
        packingSessionDTO.setResults( toResultsDTO( session ) );
        // The line map's values are copied into a new list in the map's iteration order.
        // getLineMap must return a map, because values() is called on it without a null check.
        packingSessionDTO.setLines( toPackingSessionLineDTOs( new ArrayList<>( session.getLineMap().values() ) ) );

        return packingSessionDTO;
    }

    /**
     * Nested line view used inside a session. The assigned group stays a single
     * PackInstructionGroupDTO that carries its name, stations come from the line's station map,
     * and results come from toResultsDTO(SessionLine).
     */
    @Override
    public PackingSessionLineDTO toPackingSessionLineDTO(SessionLine line) {
        if ( line == null ) {
            return null;
        }

        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();

        if ( line.getId() != null ) {
            packingSessionLineDTO.setId( line.getId().toString() );
        }
        packingSessionLineDTO.setName( line.getName() );
        packingSessionLineDTO.setPackInstructionGroupDTO( toPackingSessionGroupDTO( line.getAssignedPackInstructionGroup() ) );
        // Stations are taken from getStationsMap().values(), not from getStations() as in
        // toLinesDTO, and that map must be non-null for values() to be called.
        packingSessionLineDTO.setStations( toPackingSessionStationDTOs( new ArrayList<>( line.getStationsMap().values() ) ) );
        packingSessionLineDTO.setResults( toResultsDTO( line ) );

        return packingSessionLineDTO;
    }

    /**
     * Same slot-by-slot mapping as toPackingGroupDTO, plus the group's display name from
     * getDetailName. The session line, station and station-detail views all use this variant.
     */
    @Override
    public PackInstructionGroupDTO toPackingSessionGroupDTO(PackInstructionGroup group) {
        if ( group == null ) {
            return null;
        }

        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();

        packInstructionGroupDTO.setId( group.getId() );
        packInstructionGroupDTO.setInstruction1( toSessionLineInstruction( group.getInstruction1() ) );
        packInstructionGroupDTO.setInstruction2( toSessionLineInstruction( group.getInstruction2() ) );
        packInstructionGroupDTO.setInstruction3( toSessionLineInstruction( group.getInstruction3() ) );
        packInstructionGroupDTO.setInstruction4( toSessionLineInstruction( group.getInstruction4() ) );
        packInstructionGroupDTO.setInstruction5( toSessionLineInstruction( group.getInstruction5() ) );
        packInstructionGroupDTO.setChecksum( safeInt( group.getChecksum() ) );
        packInstructionGroupDTO.setName( group.getDetailName() );

        return packInstructionGroupDTO;
    }

    /**
     * Per-station view combining identity, staff count, the intake flag, a status from
     * computeStationStatus, the station's results, its instruction group and its block group.
     */
    @Override
    public PackingSessionStationDTO toPackingSessionStationDTO(Station<?> station) {
        if ( station == null ) {
            return null;
        }

        PackingSessionStationDTO packingSessionStationDTO = new PackingSessionStationDTO();

        packingSessionStationDTO.setId( station.getId() );
        packingSessionStationDTO.setStationNumber( safeInt( station.getStationNumber() ) );
        packingSessionStationDTO.setGraderNumber( safeInt( station.getGraderNumber() ) );
        packingSessionStationDTO.setStaffCountAtStation( safeInt( station.getStaffCountAtStation() ) );
        packingSessionStationDTO.setStationFullName( station.getStationFullName() );
        packingSessionStationDTO.setStationShortName( station.getStationShortName() );
        packingSessionStationDTO.setIntake( station.isIntake() );
        packingSessionStationDTO.setStatus( computeStationStatus( station ) );
        packingSessionStationDTO.setResults( toResultsDTO( station ) );
        packingSessionStationDTO.setPackInstructionGroup( toPackingSessionGroupDTO( station.getPackInstructionGroup() ) );
        packingSessionStationDTO.setBlockGroup( toBlockGroupDTO( station.getBlockGroup() ) );

        return packingSessionStationDTO;
    }

    /**
     * Maps the five block slots by position through toBlockDTO, so block1 feeds block1 and so on
     * up to block5.
     */
    @Override
    public BlockGroupDTO toBlockGroupDTO(BlockGroup blockGroup) {
        if ( blockGroup == null ) {
            return null;
        }

        BlockGroupDTO blockGroupDTO = new BlockGroupDTO();

        blockGroupDTO.setBlock1( toBlockDTO( blockGroup.getBlock1() ) );
        blockGroupDTO.setBlock2( toBlockDTO( blockGroup.getBlock2() ) );
        blockGroupDTO.setBlock3( toBlockDTO( blockGroup.getBlock3() ) );
        blockGroupDTO.setBlock4( toBlockDTO( blockGroup.getBlock4() ) );
        blockGroupDTO.setBlock5( toBlockDTO( blockGroup.getBlock5() ) );

        return blockGroupDTO;
    }

    /**
     * Null-tolerant read of the line's assigned group and then its mapped instructions; it returns
     * null when the line has no group. The line itself must be non-null, which toLinesDTO checks
     * first.
     */
    private List<PackInstruction> lineAssignedPackInstructionGroupMappedInstructions(SessionLine sessionLine) {
        PackInstructionGroup assignedPackInstructionGroup = sessionLine.getAssignedPackInstructionGroup();
        if ( assignedPackInstructionGroup == null ) {
            return null;
        }
        return assignedPackInstructionGroup.getMappedInstructions();
    }

    /**
     * Maps each instruction in list order with toSessionLineInstruction, so a null entry becomes a
     * null DTO at the same index; a null list gives null.
     */
    protected List<PackInstructionDTO> packInstructionListToPackInstructionDTOList(List<PackInstruction> list) {
        if ( list == null ) {
            return null;
        }

        List<PackInstructionDTO> list1 = new ArrayList<PackInstructionDTO>( list.size() );
        for ( PackInstruction packInstruction : list ) {
            list1.add( toSessionLineInstruction( packInstruction ) );
        }

        return list1;
    }

    protected ResultsDTO uUIDScaleTotalsTypeMapToResultsDTO(Map<UUID, ScaleTotalsType> map) {
        if ( map == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    protected ResultsDTO uUIDBarcodeTotalsTypeMapToResultsDTO(Map<UUID, BarcodeTotalsType> map) {
        if ( map == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    protected ResultsDTO uUIDWasteTotalsTypeMapToResultsDTO(Map<UUID, WasteTotalsType> map) {
        if ( map == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    /**
     * This helper and the materialImages* helpers that follow each read getImages() afresh and
     * return null when the material has no image. That lets toMaterialList fill its flat fields
     * without nested null checks. The material itself must be non-null, which toMaterialList
     * checks first.
     */
    private UUID materialImagesId(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getId();
    }

    private Integer materialImagesChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getChecksum();
    }

    private Integer materialImagesOriginalFileChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getOriginalFileChecksum();
    }

    private Integer materialImagesFileSize(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getFileSize();
    }

    private Integer materialImagesImageNumber(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getImageNumber();
    }

    private String materialImagesExtension(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        return images.getExtension();
    }

    /**
     * Unlike its siblings, this returns a primitive int, so a missing image gives 0 instead of
     * null. If images.getMissingGraders() returned a null Integer, the unboxing on return would
     * throw.
     */
    private int materialImagesMissingGraders(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return 0;
        }
        return images.getMissingGraders();
    }

    /**
     * Inverse of the materialImages* helpers: builds the nested image from the DTO's flat fields,
     * with size feeding fileSize, file feeding imageNumber and required feeding missingGraders. A
     * malformed imageId string makes UUID.fromString throw.
     */
    protected MaterialImage materialDTOToMaterialImage(MaterialDTO materialDTO) {
        if ( materialDTO == null ) {
            return null;
        }

        MaterialImage materialImage = new MaterialImage();

        if ( materialDTO.getImageId() != null ) {
            materialImage.setId( UUID.fromString( materialDTO.getImageId() ) );
        }
        materialImage.setChecksum( safeInt( materialDTO.getChecksum() ) );
        materialImage.setOriginalFileChecksum( safeInt( materialDTO.getOriginalFileChecksum() ) );
        materialImage.setFileSize( safeInt( materialDTO.getSize() ) );
        materialImage.setImageNumber( safeInt( materialDTO.getFile() ) );
        materialImage.setExtension( materialDTO.getExtension() );
        materialImage.setMissingGraders( safeInt( materialDTO.getRequired() ) );

        return materialImage;
    }

    /**
     * Copies one missing-grader entry. Station and grader numbers pass through safeInt, while
     * grader id, line id, line name, status and note are copied as returned.
     */
    protected InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(InstructionMissingGraderDetails instructionMissingGraderDetails) {
        if ( instructionMissingGraderDetails == null ) {
            return null;
        }

        InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsDTO = new InstructionMissingGraderDetailsDTO();

        instructionMissingGraderDetailsDTO.setStationNumber( safeInt( instructionMissingGraderDetails.getStationNumber() ) );
        instructionMissingGraderDetailsDTO.setGraderId( instructionMissingGraderDetails.getGraderId() );
        instructionMissingGraderDetailsDTO.setGraderNumber( safeInt( instructionMissingGraderDetails.getGraderNumber() ) );
        instructionMissingGraderDetailsDTO.setLineId( instructionMissingGraderDetails.getLineId() );
        instructionMissingGraderDetailsDTO.setLineName( instructionMissingGraderDetails.getLineName() );
        instructionMissingGraderDetailsDTO.setStatus( instructionMissingGraderDetails.getStatus() );
        instructionMissingGraderDetailsDTO.setNote( instructionMissingGraderDetails.getNote() );

        return instructionMissingGraderDetailsDTO;
    }

    /**
     * Maps each entry in list order and keeps null entries in place; a null list gives null.
     */
    protected List<InstructionMissingGraderDetailsDTO> instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(List<InstructionMissingGraderDetails> list) {
        if ( list == null ) {
            return null;
        }

        List<InstructionMissingGraderDetailsDTO> list1 = new ArrayList<InstructionMissingGraderDetailsDTO>( list.size() );
        for ( InstructionMissingGraderDetails instructionMissingGraderDetails : list ) {
            list1.add( instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO( instructionMissingGraderDetails ) );
        }

        return list1;
    }

    /**
     * Keeps each date key and maps its summary through toBarcodeBatchSummaryDTO; a null summary
     * value becomes a null DTO value under the same date.
     */
    protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(Map<LocalDate, BarcodeBatchSummary> map) {
        if ( map == null ) {
            return null;
        }

        // LinkedHashMap.newLinkedHashMap sizes the map to hold map.size() entries without
        // resizing, and the map keeps insertion order.
        Map<LocalDate, BarcodeBatchSummaryDTO> map1 = LinkedHashMap.newLinkedHashMap( map.size() );

        for ( Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet() ) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummaryDTO value = toBarcodeBatchSummaryDTO( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds a TreeMap, so the result is ordered by LocalDate whatever order the client's map had.
     * Under natural ordering, a null date key makes put throw NullPointerException.
     */
    protected TreeMap<LocalDate, BarcodeBatchSummary> localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(Map<LocalDate, BarcodeBatchSummaryDTO> map) {
        if ( map == null ) {
            return null;
        }

        TreeMap<LocalDate, BarcodeBatchSummary> treeMap = new TreeMap<LocalDate, BarcodeBatchSummary>();

        for ( Map.Entry<LocalDate, BarcodeBatchSummaryDTO> entry : map.entrySet() ) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummary value = toBarcodeBatchSummary( entry.getValue() );
            treeMap.put( key, value );
        }

        return treeMap;
    }

    /**
     * Null-tolerant read of the session's bonus structure and its target unit count. It returns
     * null when there is no bonus structure, and toResultsDTO then leaves target unset.
     */
    private Integer resultsBonusStructureNumberOfUnitsOfTargetReachEKW(PackingSession<?> packingSession) {
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        if ( bonusStructure == null ) {
            return null;
        }
        return bonusStructure.getNumberOfUnitsOfTargetReachEKW();
    }
}
