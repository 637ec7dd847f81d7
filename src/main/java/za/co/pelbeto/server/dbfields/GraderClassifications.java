/*
 * Lists the classification keys a grader resource item carries, each pairing a description with
 * the data concept it attaches to. GraderMasterInstall walks values() in declaration order on one
 * sequential chain and creates each key, passing Grader as the parent of every other constant.
 * That order matters: with Grader declared first, the parent is created before any child. The
 * stored value of each key is the constant's name().
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

/**
 * Classification keys of a grader resource item, and the names of its links to the server, and to the materials, pack instructions and pack groups that it holds checksums for.
 */
public enum GraderClassifications
{
	/**
	 * Root key. It is created with a null parent, and every constant after it is created under it.
	 */
	Grader("Grader Classifications ", ResourceItemXClassification),
	GraderStationNumber("The station number of a grader ", ResourceItemXClassification),
	GraderStatus("The status of a grader ", ResourceItemXClassification),
	GraderLastClearedTime("When the grader statistics were last cleared ", ResourceItemXClassification),
	GraderLastStatsTime("When the grader last sent statistics ", ResourceItemXClassification),
	GraderLastAckTime("When the grader last acknowledged a message ", ResourceItemXClassification),
	GraderIdleSinceTime("Since when the grader is idle ", ResourceItemXClassification),
	GraderStandardWeight1("Standard weight 1 of a grader ", ResourceItemXClassification),
	GraderStandardWeight2("Standard weight 2 of a grader ", ResourceItemXClassification),
	GraderStandardWeight3("Standard weight 3 of a grader ", ResourceItemXClassification),
	GraderStandardWeight4("Standard weight 4 of a grader ", ResourceItemXClassification),
	GraderStandardWeight5("Standard weight 5 of a grader ", ResourceItemXClassification),
	GraderStandardWeight6("Standard weight 6 of a grader ", ResourceItemXClassification),
	GraderStandardWeight7("Standard weight 7 of a grader ", ResourceItemXClassification),
	GraderFilter("The filter setting of a grader ", ResourceItemXClassification),
	GraderStatsDisplay("The statistics display mode of a grader ", ResourceItemXClassification),
	GraderStyleDisplay("The display style of a grader ", ResourceItemXClassification),
	GraderWasteTare("The waste tare of a grader ", ResourceItemXClassification),
	GraderSignalStrength("The signal strength of a grader ", ResourceItemXClassification),
	GraderSerial("The serial number of a grader ", ResourceItemXClassification),
	GraderModule("The module of a grader ", ResourceItemXClassification),
	GraderFirmware("The firmware of a grader ", ResourceItemXClassification),
	GraderEnabled("If the grader is enabled ", ResourceItemXClassification),
	GraderMaterialChecksum("The checksum of a material on a grader ", ResourceItemXClassification),
	GraderPackInstructionChecksum("The checksum of a pack instruction on a grader ", ResourceItemXClassification),
	GraderPackGroupChecksum("The checksum of a pack instruction group on a grader ", ResourceItemXClassification);

	/**
	 * The data concept the key is created against. Every constant here uses
	 * ResourceItemXClassification, so all of them attach to a resource item rather than to an
	 * arrangement or a rules type.
	 */
	private final EnterpriseClassificationDataConcepts concept;

	private final String description;

	/**
	 * Descriptions keep their trailing space, and classificationDescription() returns them
	 * unchanged.
	 */
	GraderClassifications(String description, EnterpriseClassificationDataConcepts concept)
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

	/**
	 * Returns the constant's name(). Renaming a constant therefore changes the value it yields.
	 */
	public String classificationValue()
	{
		return name();
	}
}
