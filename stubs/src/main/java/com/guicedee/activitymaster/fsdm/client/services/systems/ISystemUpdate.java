/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a data
 * update that the start runs once per database, in @SortedUpdate order, after the master systems.
 */
package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.apache.logging.log4j.LogManager;
import org.hibernate.reactive.mutiny.Mutiny;

public interface ISystemUpdate
{
	/**
	 * Runs in one transaction; true (or a failed Uni) marks the update done or not.
	 */
	Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	default void logProgress(String system, String message)
	{
		LogManager.getLogger(getClass()).info("[{}] {}", system, message);
	}
}
