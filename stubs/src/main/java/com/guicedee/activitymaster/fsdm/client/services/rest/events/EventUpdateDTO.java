/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): changes to an event.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.events;

import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventUpdateDTO
{
	private UUID eventId;
	private RelationshipUpdateEntry types;
	private RelationshipUpdateEntry classifications;
}
