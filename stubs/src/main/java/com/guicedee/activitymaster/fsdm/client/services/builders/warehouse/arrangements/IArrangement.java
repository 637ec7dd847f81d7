/*
 * Stand-in for the data-model framework's client API (not served by any registry here): an
 * arrangement with its classifications, resource items and child arrangements.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IArrangement<J extends IArrangement<J, Q>, Q extends IArrangementQueryBuilder<?, ?>> extends IWarehouseTable
{
	Q builder(Mutiny.Session session);

	/**
	 * The child arrangements linked under the classification, only those with the value when it is
	 * not null.
	 */
	Uni<List<IRelationshipValue<IArrangement<?, ?>, IArrangement<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The resource item linked under the classification (with the value when not null); a null
	 * item when there is none. first: the oldest link, else the newest; latest: in force only.
	 */
	Uni<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, String>> findResourceItem(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);
}
