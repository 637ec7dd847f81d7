/*
 * Stand-in for the data-model framework's client API (not served by any registry here): an event
 * with its types.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IEvent<J extends IEvent<J, Q>, Q> extends IWarehouseTable
{
	/**
	 * The event's link to the type under the classification (with the value when not null), added
	 * when missing.
	 */
	Uni<IRelationshipValue<IEvent<?, ?>, IEventType<?, ?>, String>> findEventType(Mutiny.Session session, String classification, String eventType, String value, ISystems<?, ?> system, UUID... identityToken);
}
