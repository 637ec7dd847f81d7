/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a system
 * (an application) registered with an enterprise; rows record the system that wrote them.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface ISystems<J extends ISystems<J, Q>, Q> extends IWarehouseTable
{
	String getName();
}
