/*
 * Lists the kinds of farm-level actions as named constants; FarmIdentifiableAction stores one in
 * its farmAction field. Blank lines only group the constants in the source, and the enum adds no
 * fields or behaviour beyond what every Java enum has.
 */
package za.co.pelbeto.constants.actions;

/**
 * Jackson writes and reads these constants by name unless configured otherwise, so renaming one
 * breaks messages already serialized with the old name, while reordering changes ordinal() and the
 * order returned by values().
 */
public enum FarmAction {
    CreateFarmAction,
    /**
     * None is an ordinary constant and differs from a null farmAction, which Jackson leaves out of
     * the JSON because of NON_EMPTY on FarmIdentifiableAction.
     */
    None,
    SetSystemFarmAction,
    SetSystemPackingShedAction,
    SetSystemPackingSessionAction,

    AddMaterialCategory,
    UpdateMaterial,
    AddBarcodeTemplate,
    ClearUnScannedBarcodes,
    ResetBarcodes,
    AddBlock,
    DeleteBlock,
    AddDashboardToMonitor,
    DeleteDashboardFromMonitor,
    OverwriteFarm,

    AddPackGroup,
    AddPackInstructionAction,
    UpdatePackInstruction,
    DeletePackInstructionAction,
    EnableDisableStaff,
    DeletePackInstructionGroup,
    AddPackGroupToGrader,
    AddGraderMaterialCheckSum,
    DeleteAllGraderMaterialCheckSum,
    DeleteMaterial,
    RecompressMaterialImageAction,
    DeleteAllStaffCheckSum,
    DeleteGraderStaffCheckSum,
    DeleteAllMaterialCheckSums,

    AddGraderPackInstructionCheckSum,
    ResetAllPackInstructionChecksumsAction,
    ResetAllBlockChecksumsAction,
    ResetPackInstructionChecksumsAction,
    ResetBlockChecksumsAction,
    SetBlockChecksumsAction,
    SetPackInstructionChecksumsAction,
    DeletePackInstructionChecksumsAction,
    DeleteAllGraderPackInstructionCheckSum,
    DeletePackInstructionAllCheckSums,
    AddGraderPackInstructionGroupCheckSum,
    AddGraderStaffNameCheckSum,
    MovePackInstructionToBlockAction,

    AddMaterialImage,
    AddMaterialImageGraderChecksum,
    ResetAllMaterialImageChecksumsAction,
    ResetAllChecksumsAction,
    ResetMaterialImageChecksumsAction,
    UpdatedMaterialImageMissingGradersAction,
    AddServerAction,
    SetServerStatusAction,
    UpdatePropertiesServerAction,
    DeleteServerAction,
    UpdateServerTimings,
    AddMonitor,
    AddPackingShedAction,
    AddGraderAction,
    UpdateGraderAction,
    SetGraderCount,
    AddPackingSessionToPackingShedAction,
    RemovePackingSessionToPackingShedAction,
    ResetMonitorsFarmAction,
    AddSimMonitorsFarmAction,
    AddConfiguredMonitorFarmAction,
    AddMonitorSlideAction,
    UpdateMonitorsAction,
    AddBarcodeBatchIntoPackInstruction,
    UpdateGraderStatus,
    UpdateGraderIdleTime,
    UpdateGraderAckTime,
    IncreaseGraderSuccessCount,
    IncreaseGraderFailedCount,
    UpdateGraderLastClearStatsTime,
    ScanBarcode,

    ImportFarm,

    StartSessionMetaDataAction,
    FinalizeSessionMetaDataAction,
    AddScannerAction,
    DeleteScannerAction,
    AddBarcodeBatchToPackInstructionAction,
    SessionMetaDataDoneStaff,
    SessionMetaDataDoneGroups,
    SessionMetaDataDoneLines,
    SessionMetaDataDoneUnallocated,
    SessionMetaDataDoneConfigureBonusStructure,
    SessionMetaDataDoneConfigurePackingshed,
    SessionMetaSetSessionName,
    AddBarcodeToPackInstructionAction,
    BarcodeSetupAction,
    DashboardConfigAction,
    /**
     * New constants appended after this one keep every existing ordinal unchanged.
     */
    BarcodeMeasurementsListener
}
