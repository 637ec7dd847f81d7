/*
 * Stand-in for the data-model framework's client API (not served by any registry here): resource
 * items, typed rows that carry a value and a block of data.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IResourceItemService<J extends IResourceItemService<J>>
{
	/**
	 * Creates the resource item type, or returns silently when it exists.
	 */
	Uni<Void> createType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken);

	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * A null item when there is no such item.
	 */
	Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id);

	/**
	 * The newest item of the type that has the classification with the value; a null item when none.
	 */
	Uni<IResourceItem<?, ?>> findByClassification(Mutiny.Session session, String type, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
