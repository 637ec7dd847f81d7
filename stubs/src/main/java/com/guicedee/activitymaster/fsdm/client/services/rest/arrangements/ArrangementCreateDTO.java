/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): an arrangement to create: its
 * type with the type's classification and value, its classification values and its resource items
 * (classification name to resource item id). The key becomes its id when no row has it.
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
public class ArrangementCreateDTO
{
	private UUID key;
	private String type;
	private String classification;
	private String typeValue;
	private Map<String, String> classifications;
	private Map<String, String> resources;
}
