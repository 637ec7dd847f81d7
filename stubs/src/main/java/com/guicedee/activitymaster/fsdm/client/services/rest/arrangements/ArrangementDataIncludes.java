/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): what an arrangement read includes.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.arrangements;

public enum ArrangementDataIncludes
{
	Classifications,
	Resources,
}
