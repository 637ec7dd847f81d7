/*
 * Names the classification keys for a cultivar, all of the ProductXClassification kind, each with
 * a description; classificationValue() yields the identifier and classificationDescription() the
 * text.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

public enum CultivarClassifications
{
	//------ String Data section ---------
	CultivarClassifications(
			"Cultivar Classifications", ProductXClassification
	),
	CultivarName(
			"Cultivar Name", ProductXClassification
	),
	CultivarVariety(
			"Cultivar Variety", ProductXClassification
	),
	CultivarRootstock(
			"Cultivar Rootstock", ProductXClassification
	),
	CultivarActive(
			"Cultivar Active", ProductXClassification
	),
	CultivarNotes(
			"Cultivar Notes", ProductXClassification
	);


	public EnterpriseClassificationDataConcepts concept()
	{
		return concept;
	}

	/**
	 * Final and set once in the only constructor, so concept() returns ProductXClassification for
	 * every constant.
	 */
	private final EnterpriseClassificationDataConcepts concept;

	private final String description;

	CultivarClassifications(String description,
	                        EnterpriseClassificationDataConcepts concept
	)
	{
		this.description = description;
		this.concept = concept;
	}


	public String classificationDescription()
	{
		return description;
	}

	/**
	 * The key comes from name(), so renaming a constant changes the value callers store or look
	 * up.
	 */
	public String classificationValue()
	{
		return name();
	}
}
