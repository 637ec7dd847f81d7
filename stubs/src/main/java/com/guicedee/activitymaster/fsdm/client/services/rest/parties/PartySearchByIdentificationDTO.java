/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): finds the parties with an
 * identification of the type.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest.parties;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PartySearchByIdentificationDTO
{
	private String identificationType;
	private List<PartyDataIncludes> includes;
}
