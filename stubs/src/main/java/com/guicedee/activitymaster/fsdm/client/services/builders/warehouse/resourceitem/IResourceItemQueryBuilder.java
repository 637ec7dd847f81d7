/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * queries over resource items.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IQueryBuilderClassifications;

public interface IResourceItemQueryBuilder<J extends IResourceItemQueryBuilder<J, E>, E> extends IQueryBuilderClassifications
{
}
