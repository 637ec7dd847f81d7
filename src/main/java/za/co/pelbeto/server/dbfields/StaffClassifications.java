/*
 * Holds the staff and timesheet keys, each pairing a description with the data concept it binds
 * to. The concepts split them into three kinds: ArrangementXClassification keys hold timesheet
 * fields; ArrangementXResourceItem keys link a session or timesheet to stored results;
 * FarmStaffResourceItem alone uses ResourceItemXClassification. The value of each key is its
 * constant name.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

/**
 * Classification keys and resource item types of staff and their timesheets.
 */
public enum StaffClassifications
{
	/**
	 * Root timesheet key. FarmStaffStatesJSONUpdate creates it with a null parent before the farm
	 * state keys.
	 */
	StaffTimeSheetsClassifications("Staff Timesheet Classifications ", ArrangementXClassification),
	FarmStaffResourceItem("The staff list of a farm ", ResourceItemXClassification),
	/**
	 * From here to StaffTimesheetWasteResults, every key uses ArrangementXResourceItem, linking an
	 * arrangement to a resource item.
	 */
	SessionStaffTimesheetsResourceItem("The staff timesheets of a packing session ", ArrangementXResourceItem),
	StaffTimesheetStationSnapshot("The station snapshot of a timesheet ", ArrangementXResourceItem),
	StaffTimesheetScaleResults("The scale results of a timesheet ", ArrangementXResourceItem),
	StaffTimesheetBarcodeResults("The barcode results of a timesheet ", ArrangementXResourceItem),
	StaffTimesheetWasteResults("The waste results of a timesheet ", ArrangementXResourceItem),
	/**
	 * The remaining keys are plain arrangement classifications, each holding a single timesheet
	 * field.
	 */
	StaffTimesheetName("The staff member name of a timesheet ", ArrangementXClassification),
	StaffTimesheetPackingSessionId("The packing session of a timesheet ", ArrangementXClassification),
	StaffTimesheetStaffMemberNumber("The staff member number of a timesheet ", ArrangementXClassification),
	StaffTimesheetStationNumber("The station number of a timesheet ", ArrangementXClassification),
	StaffTimesheetStartDate("The start of a timesheet ", ArrangementXClassification),
	StaffTimesheetEndDate("The end of a timesheet ", ArrangementXClassification);

	private final EnterpriseClassificationDataConcepts concept;

	private final String description;

	StaffClassifications(String description, EnterpriseClassificationDataConcepts concept)
	{
		this.description = description;
		this.concept = concept;
	}

	public EnterpriseClassificationDataConcepts concept()
	{
		return concept;
	}

	public String classificationDescription()
	{
		return description;
	}

	public String classificationValue()
	{
		return name();
	}
}
