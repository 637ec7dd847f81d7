/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): what a party read includes.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.parties;

public enum PartyDataIncludes
{
	IdentificationTypes,
	NameTypes,
	Classifications,
}
