/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): an arrangement as read: its id and, by classification name, its classification values and resource item ids.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.arrangements;

import java.util.Map;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ArrangementDTO
{
	private UUID arrangementId;
	private Map<String, String> classifications;
	private Map<String, String> resources;
}
