/*
 * Stand-in for the data-model framework's client API (not served by any registry here): an event
 * type.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IEventType<J extends IEventType<J, Q>, Q> extends IWarehouseTable
{
}
