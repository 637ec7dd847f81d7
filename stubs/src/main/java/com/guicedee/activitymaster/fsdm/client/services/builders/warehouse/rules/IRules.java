/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a rule
 * set, with the resource items it is linked to.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IRules<J extends IRules<J, Q>, Q> extends IWarehouseTable
{
	/**
	 * Sets the value of the link to the resource item under the classification (only the link
	 * whose value is searchValue, when not null), adding the link when there is none.
	 */
	Uni<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, String>> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);
}
