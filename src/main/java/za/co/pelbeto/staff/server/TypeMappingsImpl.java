/*
 * Hand-written conversions for the staff area. Every list method returns a new ArrayList: a null
 * input gives an empty list, and a null element gives a null entry. DTO to model goes through
 * updateStaff, which copies only non-null values, so toStaff and partial updates share one rule.
 * Model to DTO copies every field, turning UUID ids into text.
 */
package za.co.pelbeto.staff.server;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.StaffDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

/**
 * The implementation of the staff TypeMappings, written by hand.
 */
public class TypeMappingsImpl implements TypeMappings
{
    @Override
    public List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(List<Station<?>> stations) {
        List<SessionTimeSheetResourceDTO> list = new ArrayList<>();
        if (stations != null) {
            // Row id is the station number as text, the same text that toStaffTimeSheetEventDTO
            // puts in resourceId, so station 4 gives row "4" and its timesheets land on it; a null
            // line name becomes an empty group name.
            stations.forEach(station -> list.add(station == null ? null : new SessionTimeSheetResourceDTO()
                    .setId(String.valueOf(station.getStationNumber()))
                    .setGroupName(Strings.nullToEmpty(station.getLineName()))
                    .setTitle(station.getStationName())));
        }
        return list;
    }

    /**
     * Keeps the set's iteration order, which for StaffService results is the register's order.
     */
    @Override
    public List<StaffDTO> toStaffDTOList(Set<PackingStaff> staff) {
        List<StaffDTO> list = new ArrayList<>();
        if (staff != null) {
            staff.forEach(member -> list.add(toStaffDTO(member)));
        }
        return list;
    }

    /**
     * Null member gives null; a null id stays null instead of becoming the text "null".
     */
    protected StaffDTO toStaffDTO(PackingStaff staff) {
        return staff == null ? null : new StaffDTO()
                .setId(staff.getId() == null ? null : staff.getId().toString())
                .setStaffId(staff.getStaffId())
                .setTitle(staff.getTitle())
                .setFirstName(staff.getFirstName())
                .setLastName(staff.getLastName())
                .setUserName(staff.getUserName())
                .setGender(staff.getGender())
                .setRfid(staff.getRfid())
                .setRfTagString(staff.getRfTagString())
                .setStartingStationNumber(staff.getStartingStationNumber())
                .setCurrentStationNumber(staff.getCurrentStationNumber())
                .setPreviousStationNumber(staff.getPreviousStationNumber())
                .setIdNumber(staff.getIdNumber())
                .setContactNumber(staff.getContactNumber())
                .setEmergencyContactNumber(staff.getEmergencyContactNumber())
                .setEnabled(staff.getEnabled())
                .setLastModifiedDate(staff.getLastModifiedDate())
                .setCurrentPackshedName(staff.getCurrentPackshedName())
                .setMissingGraders(staff.getMissingGraders());
    }

    @Override
    public List<StaffTimesheetDTO> toStaffTimeSheetEventDTOs(List<PackingStaffTimesheet> timesheets) {
        List<StaffTimesheetDTO> list = new ArrayList<>();
        if (timesheets != null) {
            timesheets.forEach(timesheet -> list.add(toStaffTimeSheetEventDTO(timesheet)));
        }
        return list;
    }

    @Override
    public StaffTimesheetDTO toStaffTimeSheetEventDTO(PackingStaffTimesheet timesheet) {
        // resourceId is built with String.valueOf, so a timesheet at station 4 lands on calendar
        // row "4"; a null id stays null.
        return timesheet == null ? null : new StaffTimesheetDTO()
                .setId(timesheet.getId() == null ? null : timesheet.getId().toString())
                .setResourceId(String.valueOf(timesheet.getStationNumber()))
                .setStaffMemberNumber(timesheet.getStaffMemberNumber())
                .setTitle(timesheet.getPackingStaffName())
                .setStart(timesheet.getStartDateTime())
                .setEnd(timesheet.getEndDateTime());
    }

    @Override
    public PackingStaff toStaff(StaffDTO staff) {
        // Starts from an empty member, so only the DTO's non-null values are set and the rest keep
        // PackingStaff's defaults.
        return staff == null ? null : updateStaff(new PackingStaff(), staff);
    }

    @Override
    public PackingStaff updateStaff(PackingStaff staff, StaffDTO staffDTO) {
        // A null DTO leaves the member unchanged. Otherwise a null DTO field never clears the
        // member's value, while an empty string does replace it; an id that is not UUID text makes
        // UUID.fromString throw IllegalArgumentException.
        if (staffDTO == null) {
            return staff;
        }
        set(staffDTO.getId() == null ? null : UUID.fromString(staffDTO.getId()), staff::setId);
        set(staffDTO.getStaffId(), staff::setStaffId);
        set(staffDTO.getTitle(), staff::setTitle);
        set(staffDTO.getGender(), staff::setGender);
        set(staffDTO.getFirstName(), staff::setFirstName);
        set(staffDTO.getLastName(), staff::setLastName);
        set(staffDTO.getUserName(), staff::setUserName);
        set(staffDTO.getRfid(), staff::setRfid);
        set(staffDTO.getRfTagString(), staff::setRfTagString);
        set(staffDTO.getStartingStationNumber(), staff::setStartingStationNumber);
        set(staffDTO.getCurrentStationNumber(), staff::setCurrentStationNumber);
        set(staffDTO.getPreviousStationNumber(), staff::setPreviousStationNumber);
        set(staffDTO.getIdNumber(), staff::setIdNumber);
        set(staffDTO.getContactNumber(), staff::setContactNumber);
        set(staffDTO.getEmergencyContactNumber(), staff::setEmergencyContactNumber);
        set(staffDTO.getEnabled(), staff::setEnabled);
        set(staffDTO.getLastModifiedDate(), staff::setLastModifiedDate);
        set(staffDTO.getCurrentPackshedName(), staff::setCurrentPackshedName);
        set(staffDTO.getMissingGraders(), staff::setMissingGraders);
        return staff;
    }

    /**
     * Calls the setter only for a non-null value.
     */
    private static <T> void set(T value, Consumer<T> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }
}
