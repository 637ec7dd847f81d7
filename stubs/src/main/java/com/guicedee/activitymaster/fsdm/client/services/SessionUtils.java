/*
 * Stand-in for the data-model framework's client API (not served by any registry here): runs work
 * in one transaction of the framework's session factory, with the named system of the enterprise.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.implementations.Warehouse;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Tuple4;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;
import java.util.function.Function;

public class SessionUtils
{
	private SessionUtils()
	{
	}

	/**
	 * Opens a session in a transaction (committed when the work's Uni succeeds, rolled back when it
	 * fails) and a stateless session beside it, finds the enterprise, its system and the system's
	 * token, and hands them to the work.
	 */
	public static <T> Uni<T> withActivityMaster(String enterpriseName, String systemName,
	                                            Function<Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]>, Uni<T>> work)
	{
		Mutiny.SessionFactory factory = IGuiceContext.get(Mutiny.SessionFactory.class);
		return factory.withTransaction(session -> {
			Mutiny.StatelessSession stateless = factory.createStatelessSession();
			return Warehouse.findEnterprise(session, enterpriseName)
			                .chain(enterprise -> Warehouse.findSystem(session, systemName, enterprise.getId())
			                                              .chain(system -> Warehouse.findSystemToken(session, systemName, enterprise.getId())
			                                                                        .chain(token -> work.apply(Tuple4.of(session, stateless, system, new UUID[]{token})))))
			                .eventually(stateless::close);
		});
	}
}
