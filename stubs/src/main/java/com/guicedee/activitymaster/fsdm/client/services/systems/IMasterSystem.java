/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a system
 * that the start registers with the enterprise before the updates run.
 */
package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public interface IMasterSystem<J extends IMasterSystem<J>>
{
	/**
	 * Creates and registers the system; the start calls it when the system is missing.
	 */
	Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	/**
	 * The system's default data, made right after registerSystem.
	 */
	Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	/**
	 * Runs at every start, after registration.
	 */
	Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	int totalTasks();

	Integer sortOrder();

	String getSystemName();

	String getSystemDescription();
}
