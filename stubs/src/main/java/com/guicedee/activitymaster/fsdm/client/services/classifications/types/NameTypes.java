/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the kinds
 * of name an involved party has.
 */
package com.guicedee.activitymaster.fsdm.client.services.classifications.types;

public enum NameTypes
{
	FirstNameType,
	SurnameType,
	PreferredNameType,
	CommonNameType,
}
