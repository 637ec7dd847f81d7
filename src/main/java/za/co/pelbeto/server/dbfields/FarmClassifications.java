/*
 * Names the classification keys kept for a farm: settings and state entries of the
 * InvolvedPartyXClassification kind, plus four event entries of the EventXInvolvedParty kind. Each
 * constant carries a description and a kind. classificationValue() returns the identifier,
 * classificationDescription() the text, and concept() the kind.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

public enum FarmClassifications
{
	//------ String Data section ---------
	FarmClassifications(
			"Farm Classifications ", InvolvedPartyXClassification
	),
	ProjectorMessageDuration(
			"Duration for a dashboard screen", InvolvedPartyXClassification
	),

	DatabaseScriptNumber(
			"The current DB Script on V4", InvolvedPartyXClassification
	),

	ReportServerURL(
			"The location of the reporting server URL", InvolvedPartyXClassification
	),
	FarmCompressed(
			"If the state save of the farm is compressed", InvolvedPartyXClassification
	),
	PrinterName(
			"The name of the printer to assign to", InvolvedPartyXClassification
	),
	PrinterPPLB(
			"If this print has PPLB enabled", InvolvedPartyXClassification
	),
	FarmAutoOpen(
			"If the farm should auto open on login", InvolvedPartyXClassification
	),
	FarmSystem(
			"If the farm is the farm that the system should run on", InvolvedPartyXClassification
	),
	FarmWateringSystems(
			"Farm Watering Systems Master List ", InvolvedPartyXClassification
	),
	/**
	 * Several descriptions here are shared (FarmCreatedOn with FarmLastUpdated and FarmAutoOpen;
	 * FarmState with StaffSessionState and MeasurementsState), so a description cannot identify a
	 * constant; look up by classificationValue().
	 */
	FarmCreatedOn(
			"If the farm should auto open on login", InvolvedPartyXClassification
	),
	FarmLastUpdated(
			"If the farm should auto open on login", InvolvedPartyXClassification
	),
	/**
	 * These four event entries use EventXInvolvedParty, and their descriptions start and end with
	 * a space, which classificationDescription() returns unchanged.
	 */
	CreatedTheFarm(" created the farm ", EventXInvolvedParty),
	UpdatedTheFarm(" updated the farm ", EventXInvolvedParty),
	DeletedTheFarm(" deleted the farm ", EventXInvolvedParty),
	CopiedTheFarm(" copied the farm ", EventXInvolvedParty),
	FarmState(
			"The current state of a farm ", InvolvedPartyXClassification
	),
	StaffSessionState(
			"The current state of a farm ", InvolvedPartyXClassification
	),
	MeasurementsState(
			"The current state of a farm ", InvolvedPartyXClassification
	),
	/**
	 * The lone semicolon after the trailing comma closes the constant list; new constants go above
	 * it.
	 */
	;


	public EnterpriseClassificationDataConcepts concept()
	{
		return concept;
	}

	private EnterpriseClassificationDataConcepts concept;

	private final String description;

	FarmClassifications(String description,
	                    EnterpriseClassificationDataConcepts concept
	)
	{
		this.description = description;
		this.concept = concept;
	}

	/**
	 * Leaves concept unassigned, so concept() would return null for a constant built through it;
	 * every constant above passes a kind and uses the two-argument form.
	 */
	FarmClassifications(String description
	)
	{
		this.description = description;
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
