/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): an event that a created row is
 * linked to, with a summary of what happened.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest;

import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventActionRequest
{
	private UUID eventId;
	private String summary;
}
