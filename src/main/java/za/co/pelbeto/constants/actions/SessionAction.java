/*
 * Names the operations a PackingSessionIdentifiableAction can carry in its sessionAction field;
 * Jackson reads and writes them by name by default, so renaming a constant breaks messages already
 * serialized.
 */
package za.co.pelbeto.constants.actions;

public enum SessionAction {

    AddLineToSessionAction,
    RemoveLineFromSessionAction,
    SetLinePackingGroupAction,
    SetStationPackingGroupsAction,
    SetPackingGroupChecksumsAction,
    PlanNewSessionAction,
    SetSessionNameAction,
    SetSessionBonusAction,
    ReloadADayAction,
    RemoveTotalValuesFromLastSessionAction,
    StartSessionAction,
    FinalizeSessionAction,
    AddMeasurementUnitToSessionAction,
    AddOldSessionValuesIntoNewSessionAction,
    SetStationStaffLoggedInAction,
    XstReceived,
    ResetStationRunningValues,
    RefreshPackInstructionGroupAfterRPIAction,
    RefreshSessionMetaDataAction

}
