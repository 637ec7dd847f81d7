/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a
 * resource item with its type, value, data, classifications and child rows.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IContainsClassifications;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IResourceItem<J extends IResourceItem<J, Q>, Q extends IResourceItemQueryBuilder<?, ?>> extends IWarehouseTable, IContainsClassifications<J>
{
	Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken);

	Q builder(Mutiny.Session session);

	/**
	 * Links the child resource item under the classification (created when missing) with the value.
	 */
	Uni<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, String>> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The children linked under the classification, only those with the value when it is not null.
	 */
	Uni<List<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
