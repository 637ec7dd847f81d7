/*
 * Stand-in for the data-model framework's client API (not served by any registry here):
 * arrangements (agreements, sessions, plans).
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IArrangementsService<J extends IArrangementsService<J>>
{
	/**
	 * Fails with NoResultException when there is no such arrangement.
	 */
	Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id);
}
