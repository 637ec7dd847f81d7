/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): a party to create: its
 * identification, names and classifications (by name). The key becomes its id when no row has it.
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
public class PartyCreateDTO
{
	private UUID key;
	private String identificationType;
	private String identificationValue;
	private boolean organic;
	private Map<String, String> nameTypes;
	private Map<String, String> classifications;
}
