/*
 * Declares the conversions between the staff model (stations, staff members, timesheets) and the
 * web DTOs that the calendar and staff screens use. Mappers.getMapper finds the implementation by
 * the interface's name plus "Impl" in the same package.
 */
package za.co.pelbeto.staff.server;

import java.util.List;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.StaffDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

/**
 * The staff area's mappings between the model and the web DTOs. Its one implementation,
 * TypeMappingsImpl, is written by hand (no mapper processor runs over this interface).
 */
@Mapper
public interface TypeMappings
{
    /**
     * Shared instance loaded once, when the interface is initialised; it is TypeMappingsImpl.
     */
    TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

    /**
     * One calendar row per station, keyed by the station number that the timesheets carry. The list
     * may be changed by the caller.
     */
    List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(List<Station<?>> stations);

    /**
     * The list may be changed by the caller.
     */
    List<StaffDTO> toStaffDTOList(Set<PackingStaff> staff);

    List<StaffTimesheetDTO> toStaffTimeSheetEventDTOs(List<PackingStaffTimesheet> timesheets);

    /**
     * The renames listed here are the ones TypeMappingsImpl performs, with the station number sent
     * as text so it matches the id of a calendar row.
     */
    @Mappings({@Mapping(target = "resourceId", source = "stationNumber"),
               @Mapping(target = "title", source = "packingStaffName"),
               @Mapping(target = "start", source = "startDateTime"),
               @Mapping(target = "end", source = "endDateTime")})
    StaffTimesheetDTO toStaffTimeSheetEventDTO(PackingStaffTimesheet timesheet);

    PackingStaff toStaff(StaffDTO staff);

    /**
     * Copies the values that the DTO holds onto the staff member; absent (null) values leave the
     * member's own.
     */
    PackingStaff updateStaff(@MappingTarget PackingStaff staff, StaffDTO staffDTO);
}
