/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * classification used where a link needs no particular one.
 */
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum DefaultClassifications
{
	NoClassification("No particular classification");

	private final String description;

	DefaultClassifications(String description)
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
