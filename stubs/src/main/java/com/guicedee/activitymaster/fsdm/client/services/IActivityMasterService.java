/*
 * Stand-in for the data-model framework's client API (not served by any registry here): finds a
 * registered system of an enterprise and the identity token it acts with.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.implementations.Warehouse;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IActivityMasterService
{
	/**
	 * Fails with NoResultException when the enterprise has no system of that name.
	 */
	static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return Warehouse.findSystem(session, systemName, enterprise.getId());
	}

	/**
	 * The token that registerNewSystem gave the system; fails when it was never registered.
	 */
	static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return Warehouse.findSystemToken(session, systemName, enterprise.getId());
	}
}
