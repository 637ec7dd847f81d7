/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): new data for a resource item.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems;

import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceItemUpdateDataDTO
{
	private UUID resourceItemId;
	private byte[] data;
}
