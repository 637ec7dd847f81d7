/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): a resource item to create. The
 * key becomes its id when no row has it; the event, when set, is linked to it.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems;

import com.guicedee.activitymaster.fsdm.client.services.rest.EventActionRequest;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceItemCreateDTO
{
	private UUID key;
	private String type;
	private String dataValue;
	private byte[] data;
	private EventActionRequest event;
}
