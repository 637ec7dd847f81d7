/*
 * Stand-in for the data-model framework (not served by any registry here): a named row without
 * relationships of its own: an enterprise, a system, a classification or an event type.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEventType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import java.time.OffsetDateTime;
import java.util.UUID;

public record NamedRow(UUID id, String name, OffsetDateTime effectiveFromDate)
		implements IEnterprise<NamedRow, NamedRow>, ISystems<NamedRow, NamedRow>, IClassification<NamedRow, NamedRow>, IEventType<NamedRow, NamedRow>
{
	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public OffsetDateTime getEffectiveFromDate()
	{
		return effectiveFromDate;
	}

	@Override
	public OffsetDateTime getEffectiveToDate()
	{
		return null;
	}
}
