/*
 * Stand-in for the data-model framework's client API (not served by any registry here): one row
 * of a relationship table, linking a primary row to a secondary row with a value.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IRelationshipValue<P, S, V>
{
	P getPrimary();

	S getSecondary();

	V getValue();

	IRelationshipValue<P, S, V> setValue(V value);

	/**
	 * The value as a whole number, null when it is empty or not a number.
	 */
	Integer getValueAsNumber();

	/**
	 * Writes the value set on this row.
	 */
	Uni<IRelationshipValue<P, S, V>> update(Mutiny.Session session, ISystems<?, ?> system, UUID... identityToken);
}
