/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): changes to an arrangement:
 * classification values, resource items (classification name to resource item id) and child
 * arrangements (classification name to the child's type value).
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ArrangementUpdateDTO
{
	private UUID arrangementId;
	private RelationshipUpdateEntry classifications;
	private RelationshipUpdateEntry resources;
	private RelationshipUpdateEntry childArrangements;
}
