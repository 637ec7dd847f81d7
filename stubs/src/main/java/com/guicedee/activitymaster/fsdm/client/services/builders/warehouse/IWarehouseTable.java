/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a row of
 * one of the warehouse tables, kept as a slowly changing dimension (effective from / to).
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import java.time.OffsetDateTime;
import java.util.UUID;

public interface IWarehouseTable
{
	UUID getId();

	OffsetDateTime getEffectiveFromDate();

	/**
	 * Null while the row is in force.
	 */
	OffsetDateTime getEffectiveToDate();
}
