/*
 * Stand-in for the data-model framework's client API (not served by any registry here): products
 * and their types.
 */
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IProductService<J extends IProductService<J>>
{
	/**
	 * Creates the product type, or returns silently when it exists.
	 */
	Uni<Void> createProductType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Creates a product of an existing type (fails when the type is missing).
	 */
	Uni<IProduct<?, ?>> createProduct(Mutiny.Session session, String type, UUID id, String name, String description, String code, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Fails with NoResultException when there is no such product.
	 */
	Uni<IProduct<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * The products linked to the resource item under the classification (and value, when not null).
	 */
	Uni<List<IRelationshipValue<IProduct<?, ?>, IResourceItem<?, ?>, ?>>> findProductByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
