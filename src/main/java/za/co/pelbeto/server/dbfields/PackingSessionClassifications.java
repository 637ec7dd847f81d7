/*
 * Names the classification keys used for packing sessions and for the lines, stations,
 * measurements and measurement units under them. Each constant pairs a description with its
 * EnterpriseClassificationDataConcepts kind. Most use ArrangementXClassification; result, state
 * and chain list entries use ArrangementXResourceItem, and the MeasurementUnit and Event entries
 * use EventXClassification. Callers store classificationValue(), which is the constant's
 * identifier, and read classificationDescription() for text and concept() for the kind.
 * Declaration order fixes ordinal() and the order of values().
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

/**
 * DuplicatedCode is not a javac warning key, so the compiler ignores it; only inspection tooling
 * reads it.
 */
@SuppressWarnings("DuplicatedCode")
public enum PackingSessionClassifications
{
	//------ String Data section ---------
	PackingSessionClassifications(
			"Packing Session Classifications ", ArrangementXClassification),
	ReportName(
			"The name to display on reports ", ArrangementXClassification),
	PackingSessionStatus(
			"The status of the session", ArrangementXClassification),
	PackingSessionSystem(
			"If a session is a system", ArrangementXClassification),
	PackingSessionStartDate(
			"The starting date of a session", ArrangementXClassification),
	PackingSessionCompressed("If a session is compressed", ArrangementXClassification),
	PackingSessionPlanningDate(
			"The date the session started being planned", ArrangementXClassification),
	PackingSessionEndDate("The ending date of a session", ArrangementXClassification),
	PackingSessionFarmID(
			"The farm id of a session", ArrangementXClassification),
	PackingSessionPackshedID(
			"The packshed id of a session", ArrangementXClassification),
	/**
	 * The five session result keys use ArrangementXResourceItem; the line and station groups
	 * repeat the same Scale, IntakeScale, Barcode, IntakeBarcode and Waste pattern under their own
	 * prefixes.
	 */
	PackingSessionScaleResults(
			"Session Scale Results ", ArrangementXResourceItem),
	PackingSessionIntakeScaleResults(
			"Session Intake Scale Results ", ArrangementXResourceItem),
	PackingSessionBarcodeResults(
			"Session Barcode Results ", ArrangementXResourceItem),
	PackingSessionIntakeBarcodeResults(
			"Session Intake Barcode Results ", ArrangementXResourceItem),
	PackingSessionWasteResults(
			"Session Waste Results ", ArrangementXResourceItem),
	/**
	 * Line-level keys start here; the description matches the session root's word for word, so
	 * only the identifier tells the two apart.
	 */
	PackingSessionLineClassifications(
			"Packing Session Classifications ", ArrangementXClassification),
	PackingSessionLineName(
			"Line Name ", ArrangementXClassification),
	PackingSessionLineStatus(
			"Line Status ", ArrangementXClassification),
	PackingSessionLineScaleResults(
			"Line Scale Results ", ArrangementXResourceItem),
	PackingSessionLineIntakeScaleResults(
			"Line Intake Scale Results ", ArrangementXResourceItem),
	PackingSessionLineBarcodeResults(
			"Line Barcode Results ", ArrangementXResourceItem),
	PackingSessionLineIntakeBarcodeResults(
			"Line Intake Barcode Results ", ArrangementXResourceItem),
	PackingSessionLineWasteResults(
			"Line Waste Results ", ArrangementXResourceItem),
	/**
	 * Station-level keys start here; the station result entries below drop the PackingSession
	 * prefix, e.g. StationScaleResults, so their keys must be written exactly as declared.
	 */
	PackingSessionStationClassifications(
			"Station Packing Details Classifications", ArrangementXClassification),
	PackingSessionStationName(
			"Station Name ", ArrangementXClassification),
	PackingSessionStationStatus(
			"Station Status", ArrangementXClassification),
	StationScaleResults(
			"Station Scale Results ", ArrangementXResourceItem),
	StationIntakeScaleResults(
			"Station Intake Scale Results ", ArrangementXResourceItem),
	StationBarcodeResults(
			"Station Barcode Results ", ArrangementXResourceItem),
	StationIntakeBarcodeResults(
			"Station Intake Barcode Results ", ArrangementXResourceItem),
	StationWasteResults(
			"Station Waste Results ", ArrangementXResourceItem),
	StationNumber(
			"Station Number", ArrangementXClassification),
	StationGraderNumber(
			"Station Grader Number", ArrangementXClassification),
	StationIntake(
			"Station Intake Flag", ArrangementXClassification),
	StationRunningTotals(
			"Station Running Totals", ArrangementXClassification),
	StationRunningCounts(
			"Station Running Counts", ArrangementXClassification),
	StationStatisticsCleared(
			"Station Flag for if the clear statistics has been run", ArrangementXClassification),
	StationPackingGroupId(
			"The arrangement ID for the associated Packing Group", ArrangementXClassification),
	StationLineName(
			"Station Line Name", ArrangementXClassification),
	StationResults(
			"Station Packing Results", ArrangementXResourceItem),
	StationPackInstructionResults(
			"Station Pack Instruction Results", ArrangementXResourceItem),
	StationStaff(
			"Staff that are currently assigned to the station on the graders", ArrangementXResourceItem),
	PackingSessionStationCreatedDate(
			"Station Created Date", ArrangementXClassification),
	PackingSessionStationTarget(
			"Session Station Name ", ArrangementXClassification),
	/**
	 * The pay and EKW target entries are plain ArrangementXClassification keys; the enum attaches
	 * no unit or range to them, so any number format is set by the code that writes them.
	 */
	PackingSessionStationPayPerInstruction(
			"Station Pay per Instruction ", ArrangementXClassification),
	PackingSessionStationTargetReachEKWKg(
			"Station Target Reach EKW Kg", ArrangementXClassification),
	PackingSessionStationNumberOfUnitsReachEKW(
			"Station Number of Units to Reach EKW", ArrangementXClassification),
	PackingSessionStationNumberOfCentsAfterTargetReached(
			"Station Number of Cents after Target Reached ", ArrangementXClassification),
	/**
	 * PackingSessionState and SessionMetaDataJson are resource items, while the next two entries
	 * reuse the text The state of the session as classifications, so description cannot pick
	 * between these three.
	 */
	PackingSessionState(
			"The state of the session", ArrangementXResourceItem),
	SessionMetaDataJson(
			"The packing shed metadata as a separate JSON entity", ArrangementXResourceItem),
	PackingSessionMeasurements(
			"The state of the session", ArrangementXClassification),
	PackingSessionMeasurementStateId(
			"The state of the session", ArrangementXClassification),
	/**
	 * Session measurement keys; from SessionMeasurementCreatedDate through
	 * SessionMeasurementSessionId every description is Measurement Created Date, so lookups must
	 * go through classificationValue().
	 */
	SessionMeasurements(
			"Measurements relating to the performance of a session", ArrangementXClassification),
	SessionMeasurementCreatedDate(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementLastUpdatedDate(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementScaleMeasurementsID(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementScaleMeasurements(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementBarcodeMeasurements(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementBarcodeMeasurementsID(
			"Measurement Created Date", ArrangementXClassification),
	/**
	 * Each pack-instruction figure has both a value key and a separate key ending in ID, for scale
	 * and barcode packed kilograms and counts alike.
	 */
	SessionMeasurementPackInstructionScalePackedKgID(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionScalePackedKg(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodePackedKgID(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodePackedKg(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionScaleCountID(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionScaleCount(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodeCountID(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodeCount(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementFarmId(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementPackshedId(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementSessionId(
			"Measurement Created Date", ArrangementXClassification),
	SessionMeasurementGeneratedByString(
			"Measurement was generated by", ArrangementXClassification),
	SessionMeasurementStationId(
			"Measurement applied to station", ArrangementXClassification),
	SessionMeasurementIsBarcode(
			"Measurement is for barcode", ArrangementXClassification),
	/**
	 * Four product slots, P1 to P4, each with a product key, a Count key and a Kgs key; adding
	 * another slot means three more constants in the same style.
	 */
	SessionMeasurementP1(
			"Product 1 UUID", ArrangementXClassification),
	SessionMeasurementP1Count(
			"Product 1 count for the session", ArrangementXClassification),
	SessionMeasurementP1Kgs(
			"Product 1 kgs packed for the session", ArrangementXClassification),
	SessionMeasurementP2(
			"Product 2 UUID", ArrangementXClassification),
	SessionMeasurementP2Count(
			"Product 2 count for the session", ArrangementXClassification),
	SessionMeasurementP2Kgs(
			"Product 2 kgs packed for the session", ArrangementXClassification),
	SessionMeasurementP3(
			"Product 3 UUID", ArrangementXClassification),
	SessionMeasurementP3Count(
			"Product 3 count for the session", ArrangementXClassification),
	SessionMeasurementP3Kgs(
			"Product 3 kgs packed for the session", ArrangementXClassification),
	SessionMeasurementP4(
			"Product 4", ArrangementXClassification),
	SessionMeasurementP4Count(
			"Product 4 count for the session", ArrangementXClassification),
	SessionMeasurementP4Kgs(
			"Product 4 kgs packed for the session", ArrangementXClassification),
	SessionMeasurementLockoutsCount(
			"The total number of lockouts for the session", ArrangementXClassification),
	SessionMeasurementWasteCount(
			"Waste count for the session", ArrangementXClassification),
	SessionMeasurementWasteKgs(
			"Waste kgs for the session", ArrangementXClassification),
	/**
	 * Current, target, bonus and baseline EKW figures are stored under separate keys; the enum
	 * records no relation between them.
	 */
	SessionMeasurementCurrentEKW(
			"The current EKW the session", ArrangementXClassification),
	SessionMeasurementTargetEKW(
			"The target EKW for the day for the session", ArrangementXClassification),
	SessionMeasurementBonusEKW(
			"The target EKW required in order to apply bonus cents to the session", ArrangementXClassification),
	SessionMeasurementEKWBaseLine(
			"The EKW specified Divisor", ArrangementXClassification),
	/**
	 * Measurement unit and event keys use EventXClassification, so concept() returns that kind for
	 * them instead of an arrangement kind.
	 */
	MeasurementUnit(
			"A Measurement Unit", EventXClassification),
	MeasurementUnitCreatedDate(
			"A Measurement Unit", EventXClassification),
	MeasurementUnitIsBarcode(
			"If it was a barcode", EventXClassification),
	MeasurementUnitIsWaste(
			"If it is a waste update", EventXClassification),
	MeasurementUnitGeneratedByString(
			"The original string that created this unit", EventXClassification),
	/**
	 * From MeasurementUnitStationId to MeasurementUnitRunningCount the description repeats If it
	 * is a waste update; only the identifier distinguishes these keys.
	 */
	MeasurementUnitStationId(
			"If it is a waste update", EventXClassification),
	MeasurementUnitPackInstructionId(
			"If it is a waste update", EventXClassification),
	MeasurementUnitFarmId(
			"If it is a waste update", EventXClassification),
	MeasurementUnitPackshedId(
			"If it is a waste update", EventXClassification),
	MeasurementUnitSessionId(
			"If it is a waste update", EventXClassification),
	MeasurementUnitKgs(
			"If it is a waste update", EventXClassification),
	MeasurementUnitRunningKgs(
			"If it is a waste update", EventXClassification),
	MeasurementUnitCount(
			"If it is a waste update", EventXClassification),
	MeasurementUnitRunningCount(
			"If it is a waste update", EventXClassification),
	/**
	 * These two keys lack the MeasurementUnit prefix, though they share its EventXClassification
	 * kind.
	 */
	EventSessionLine(
			"The line name of the event", EventXClassification),
	EventPackInstructionName(
			"The pack instruction name of the event", EventXClassification),
	MeasurementUnitPackInstructionUnitWeight(
			"The pack instruction unit weight of the event", EventXClassification),
	/**
	 * Chain keys hold the planned, started and finalized states as classifications and the line
	 * and station lists as resource items.
	 */
	PackingSessionChainPlannedClassification(
			"Chain: Session Planned State", ArrangementXClassification),
	PackingSessionChainStartedClassification(
			"Chain: Session Started State", ArrangementXClassification),
	PackingSessionChainFinalizedClassification(
			"Chain: Session Finalized State", ArrangementXClassification),
	PackingSessionChainLinesResourceItemClassification(
			"Chain: Lines Resource Items", ArrangementXResourceItem),
	/**
	 * The semicolon after this last constant ends the list; a new constant goes before it, with a
	 * comma added after this one.
	 */
	PackingSessionChainStationsResourceItemClassification(
			"Chain: Stations Resource Items", ArrangementXResourceItem);


	public EnterpriseClassificationDataConcepts concept()
	{
		return concept;
	}

	/**
	 * Assigned only in the two-argument constructor; every constant above supplies a kind, so
	 * concept() is non-null for all of them.
	 */
	private EnterpriseClassificationDataConcepts concept;

	private final String description;

	PackingSessionClassifications(String description,
	                              EnterpriseClassificationDataConcepts concept
	)
	{
		this.description = description;
		this.concept = concept;
	}

	/**
	 * Leaves concept null, so concept() would return null for any constant declared with a single
	 * argument.
	 */
	PackingSessionClassifications(String description
	)
	{
		this.description = description;
	}

	/**
	 * Returns the text as declared, trailing space included, e.g. "Line Name " for
	 * PackingSessionLineName.
	 */
	public String classificationDescription()
	{
		return description;
	}

	/**
	 * Returns name(), e.g. StationGraderNumber for that constant; valueOf on this string returns
	 * the constant, and renaming a constant changes keys callers have already stored.
	 */
	public String classificationValue()
	{
		return name();
	}
}
