/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * queries over arrangements.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IQueryBuilderClassifications;

public interface IArrangementQueryBuilder<J extends IArrangementQueryBuilder<J, E>, E> extends IQueryBuilderClassifications
{
}
