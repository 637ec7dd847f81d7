/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a product
 * of a product type, with its classifications.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IContainsClassifications;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IProduct<J extends IProduct<J, Q>, Q> extends IWarehouseTable, IContainsClassifications<J>
{
}
