/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * enterprises kept in the database.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public interface IEnterpriseService<J extends IEnterpriseService<J>>
{
	/**
	 * Fails with NoResultException when no enterprise has that name.
	 */
	Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String enterpriseName);
}
