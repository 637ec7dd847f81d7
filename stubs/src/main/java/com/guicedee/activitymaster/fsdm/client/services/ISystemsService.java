/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * systems (applications) registered with an enterprise.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface ISystemsService<J extends ISystemsService<J>>
{
	/**
	 * Finds the system of that name in the enterprise, creating it when missing.
	 */
	Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String systemName, String description, UUID... identityToken);

	/**
	 * Gives the system the identity token it acts with (kept when it already has one) and returns it.
	 */
	Uni<UUID> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system);
}
