/*
 * Stand-in for the data-model framework's client API (not served by any registry here): events,
 * typed happenings stamped with the time they were stored.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IEventService<J extends IEventService<J>>
{
	/**
	 * Creates an event of the type (the type is created when missing), with an empty type value.
	 */
	Uni<IEvent<?, ?>> createEvent(Mutiny.Session session, String eventType, ISystems<?, ?> system, UUID... identityToken);
}
