/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * classifications, named by the enum constants that callers pass.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IClassificationService<J extends IClassificationService<J>>
{
	/**
	 * Creates the classification named by the constant (its classificationDescription() as the
	 * description, its concept() as the concept) under the parent, or returns it when it exists.
	 */
	Uni<IClassification<?, ?>> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);

	/**
	 * Fails with NoResultException when the classification does not exist.
	 */
	Uni<IClassification<?, ?>> find(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken);
}
