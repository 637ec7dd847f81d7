/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): an event to create: its types and
 * classifications (name to value).
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.events;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventCreateDTO
{
	private Map<String, String> types;
	private Map<String, String> classifications;
}
