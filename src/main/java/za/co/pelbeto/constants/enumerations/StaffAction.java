/*
 * Lists staff actions as enum constants implementing IQueueName with itself as the type argument:
 * adding, updating and removing timesheets, clock-in and clock-out requests and events, adding
 * measurements, deleting staff, and the checksum set, check and reset variants.
 */
package za.co.pelbeto.constants.enumerations;

import za.co.pelbeto.constants.IQueueName;

public enum StaffAction implements IQueueName<StaffAction> {
    AddTimesheet,
    UpdateTimesheet,
    RemoveTimesheet,
    RequestClockIn,
    ClockOutEveryone,
    RequestClockOut,
    ClockIn,
    ClockOut,
    DetermineClockInEventType,
    AddMeasurementToTimeSheet,
    AddMeasurementUnitToStaffStationAction,
    AddBulkMeasurementUnitToStaffStationAction,
    UpdateTimeSheetBonusStructureAction,
    UIDReceived,
    DeleteStaff,
    SetStaffChecksum,
    CheckStaffChecksum,
    SetStaffChecksumBatch,
    ResetStaffChecksums,
    ResetStaffBatchChecksums,
    ResetAllStaffChecksums,
    ResetAllStaffBatchChecksums
}
