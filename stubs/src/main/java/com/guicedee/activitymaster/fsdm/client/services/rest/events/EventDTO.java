/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): an event as read.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.events;

import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventDTO
{
	private UUID eventId;
}
