/*
 * Holds the two classification keys of a pack instruction, each bound to RulesTypeXClassification.
 * That concept attaches them to a rules type, unlike the grader keys, which attach to resource
 * items. The value of each key is its constant name. Its description is returned as written,
 * including the trailing space.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

/**
 * Classification keys of a pack instruction (rules).
 */
public enum PackingInstructionsClassifications
{
	PackInstruction("Pack Instruction Classifications ", RulesTypeXClassification),
	PackInstructionFileNumber("The file number of a pack instruction ", RulesTypeXClassification);

	private final EnterpriseClassificationDataConcepts concept;

	private final String description;

	PackingInstructionsClassifications(String description, EnterpriseClassificationDataConcepts concept)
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
