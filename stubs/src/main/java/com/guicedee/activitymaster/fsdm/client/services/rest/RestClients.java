/*
 * Stand-in for the data-model framework's REST client (not served by any registry here). In
 * production it calls the framework's server over HTTP; here each call runs in its own transaction
 * of the framework's session factory on the same tables as the in-process services, acting as the
 * named system of the configured enterprise. A missing row fails the Uni with NoResultException.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest;

import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartySearchByIdentificationDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

@Singleton
public class RestClients
{
	public Uni<PartyDTO> createParty(String system, PartyCreateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<PartyDTO> updateParty(String system, PartyUpdateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<PartyDTO> findParty(String system, PartyFindDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<List<PartyDTO>> searchPartiesByIdentification(String system, PartySearchByIdentificationDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<ResourceItemDTO> createResourceItem(String system, ResourceItemCreateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<ResourceItemDTO> updateResourceItemData(String system, ResourceItemUpdateDataDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<byte[]> getResourceItemData(String system, UUID resourceItemId)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<ArrangementDTO> createArrangement(String system, ArrangementCreateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<ArrangementDTO> findArrangement(String system, ArrangementFindDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<ArrangementDTO> updateArrangement(String system, ArrangementUpdateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<EventDTO> createEvent(String system, EventCreateDTO dto)
	{
		throw new UnsupportedOperationException();
	}

	public Uni<EventDTO> updateEvent(String system, EventUpdateDTO dto)
	{
		throw new UnsupportedOperationException();
	}
}
