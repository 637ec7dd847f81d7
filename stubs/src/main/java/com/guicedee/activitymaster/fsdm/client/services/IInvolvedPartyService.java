/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * involved parties (people, organisations, places).
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.utils.Pair;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IInvolvedPartyService<J extends IInvolvedPartyService<J>>
{
	/**
	 * Creates the party with that id (a new id when null), identified by the pair's type and value.
	 */
	Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identificationTypeAndValue, boolean organic, UUID... identityToken);

	/**
	 * Fails with NoResultException when there is no such party.
	 */
	Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * A null item when there is no such party.
	 */
	Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id);
}
