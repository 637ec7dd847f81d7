/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): a resource item as read.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems;

import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceItemDTO
{
	private UUID resourceItemId;
}
