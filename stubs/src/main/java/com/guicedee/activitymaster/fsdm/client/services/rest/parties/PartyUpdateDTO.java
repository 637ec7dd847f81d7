/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): changes to a party.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.parties;

import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PartyUpdateDTO
{
	private UUID partyId;
	private RelationshipUpdateEntry classifications;
}
