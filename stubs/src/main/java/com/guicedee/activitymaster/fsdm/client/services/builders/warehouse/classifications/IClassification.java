/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a
 * classification, a named key that values are stored under.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IClassification<J extends IClassification<J, Q>, Q> extends IWarehouseTable
{
	String getName();
}
