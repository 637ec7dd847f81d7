/*
 * Stand-in for the data-model framework's client API (not served by any registry here): an
 * enterprise, the owner of all other rows.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IEnterprise<J extends IEnterprise<J, Q>, Q> extends IWarehouseTable
{
	String getName();
}
