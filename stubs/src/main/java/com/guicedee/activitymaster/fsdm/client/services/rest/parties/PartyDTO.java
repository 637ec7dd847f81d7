/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): a party as read: its id and, by
 * name, its identifications, names and classification values.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.parties;

import java.util.Map;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PartyDTO
{
	private UUID partyId;
	private Map<String, String> identificationTypes;
	private Map<String, String> nameTypes;
	private Map<String, String> classifications;
}
