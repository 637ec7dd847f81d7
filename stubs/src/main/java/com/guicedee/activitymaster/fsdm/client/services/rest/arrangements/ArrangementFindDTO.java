/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): the arrangement to read and what
 * to include.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.arrangements;

import java.util.List;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ArrangementFindDTO
{
	private UUID arrangementId;
	private List<ArrangementDataIncludes> includes;
}
