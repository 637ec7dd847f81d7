/*
 * Stand-in for the data-model framework's client API (not served by any registry here): rule sets.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IRulesService<J extends IRulesService<J>>
{
	/**
	 * Fails with NoResultException when there is no such rule set.
	 */
	Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * The rule sets linked to the resource item under the classification (and value, when not null).
	 */
	Uni<List<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?>>> findRulesByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
