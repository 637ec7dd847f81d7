package za.co.pelbeto.constants.actions;

import za.co.pelbeto.constants.IQueueName;

/**
 * Enumeration of all web socket groups used within the UWE ecosystem.
 * Each entry represents a logical group name that can be subscribed to by web clients
 * to receive push updates for that data set.
 */
public enum UWEWebSocketGroups implements IQueueName<UWEWebSocketGroups> {

    /**
     * Farm list updates group.
     * Clients can subscribe to be notified when the farm list changes.
     */
    FarmListWebUpdates,

    /**
     * Packing shed list updates group.
     * Clients can subscribe to be notified when the packing shed list changes.
     */
    PackingShedListWebUpdates,

    /**
     * Servers list updates group.
     * Clients can subscribe to be notified when the servers list changes.
     */
    ServersListWebUpdates,

    /**
     * Scanners list updates group.
     * Clients can subscribe to be notified when the list of all scanners changes.
     */
    ScannersListWebUpdates,

    /**
     * Scanner status list updates group.
     * Clients can subscribe to be notified when scanner statuses change.
     */
    ScannerStatusListWebUpdates,

    /**
     * Graders list updates group.
     * Clients can subscribe to be notified when the list of all graders changes.
     */
    GradersListWebUpdates,

    /**
     * Graders select list updates group (subset used for selects).
     * Clients can subscribe to be notified when the graders available for selection change.
     */
    GradersSelectListWebUpdates,

    /**
     * Stations available select list updates group.
     * Clients can subscribe to be notified when the selectable stations list changes.
     */
    StationsAvailableSelectListWebUpdates,

    /**
     * Stations enabled list updates group.
     * Clients can subscribe to be notified when the enabled stations list changes.
     */
    StationsEnabledListWebUpdates,

    /**
     * Monitors list updates group.
     * Clients can subscribe to be notified when the monitors list changes.
     */
    MonitorsListWebUpdates,

    /**
     * Pack instructions list updates group.
     * Clients can subscribe to be notified when the list of pack instructions changes.
     */
    PackInstructionsListWebUpdates,

    /**
     * Task list updates group.
     * Clients can subscribe to be notified when tasks change.
     */
    TaskWebUpdates,

    /**
     * Packing session metadata updates group.
     * Clients can subscribe to be notified when packing session metadata changes.
     */
    PackingSessionMetaDataUpdates,

    /**
     * Session lines list updates group.
     * Clients can subscribe to be notified when the list of session lines changes.
     */
    SessionLinesListWebUpdates,

    /**
     * Sessions list updates group.
     * Clients can subscribe to be notified when the list of sessions changes.
     */
    SessionsListWebUpdates,

    /**
     * Farm queue status updates group.
     * Clients can subscribe to be notified when the farm queue status changes.
     */
    FarmQueueStatusWebUpdates,

    /**
     * Staff queue status updates group.
     * Clients can subscribe to be notified when the staff queue status changes.
     */
    StaffQueueStatusWebUpdates,

    /**
     * Session time sheets list updates group.
     * Clients can subscribe to be notified when session time sheets change.
     */
    SessionTimeSheetsListWebUpdates,

    /**
     * Session time sheets resource list updates group.
     * Clients can subscribe to be notified when session resource time sheets change.
     */
    SessionTimeSheetsResourceListWebUpdates,

    /**
     * Session lines packing-group updates.
     * Clients can subscribe to be notified about session line packing group updates.
     */
    SessionLinesPackingGroupWebUpdates,

    /**
     * Pack instruction retrieval updates
     */
    GetPackInstructionWebUpdates
}
