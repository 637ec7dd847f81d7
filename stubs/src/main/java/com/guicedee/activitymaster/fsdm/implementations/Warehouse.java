/*
 * Stand-in for the data-model framework (not served by any registry here): placeholder, filled next.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public class Warehouse
{
	public static Uni<IEnterprise<?, ?>> findEnterprise(Mutiny.Session session, String name)
	{
		throw new UnsupportedOperationException();
	}

	public static Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, String name, UUID enterpriseId)
	{
		throw new UnsupportedOperationException();
	}

	public static Uni<UUID> findSystemToken(Mutiny.Session session, String name, UUID enterpriseId)
	{
		throw new UnsupportedOperationException();
	}
}
