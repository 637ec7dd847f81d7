/*
 * Names the queues used for messages, one enum constant per event or response kind; the enum
 * implements IQueueName with itself as the type argument.
 */
package za.co.pelbeto.constants.enumerations;

import za.co.pelbeto.constants.IQueueName;

/**
 * Queue names
 */
public enum QueueNames implements IQueueName<QueueNames> {
    ClearBufferSuccess,
    ClearUIDSuccess,
    ClearStatisticsSuccess,
    ClearSessionSuccess,
    ClearPackInstructionsSuccess,
    ClearImagesSuccess,
    XSTReceived,
    SetScreenResponse,
    LIOAcknowledged,
    SaveStaffName,
    SetGraderStatus,
    SessionUpdate,
    /**
     * Marked deprecated, so any reference draws a compiler warning; keeping it leaves the ordinals
     * of the later constants unchanged.
     */
    @Deprecated
    MessageReceived,
    GraderStatusUpdate,
    BlockUpdate,
    PackInstructionUpdate,
    PackInstructionGroupUpdate,
    StaffUpdate,
    StaffTimesheetUpdate,
    PackingSessionPlanned,
    PackingSessionFinalized,
    PackingSessionStarted,
    SaveImageToDistAssetsDirectory
}
