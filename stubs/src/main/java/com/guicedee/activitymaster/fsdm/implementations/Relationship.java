/*
 * Stand-in for the data-model framework (not served by any registry here): a relationship row as
 * the services hand it out, its value written back by update().
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public class Relationship<P, S> implements IRelationshipValue<P, S, String>
{
	private final Warehouse.Rel rel;
	private Warehouse.Link link;
	private final P primary;
	private final S secondary;
	private String value;

	public Relationship(Warehouse.Rel rel, Warehouse.Link link, P primary, S secondary)
	{
		this.rel = rel;
		this.link = link;
		this.primary = primary;
		this.secondary = secondary;
		this.value = link.value();
	}

	@Override
	public P getPrimary()
	{
		return primary;
	}

	@Override
	public S getSecondary()
	{
		return secondary;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public IRelationshipValue<P, S, String> setValue(String value)
	{
		this.value = value;
		return this;
	}

	@Override
	public Integer getValueAsNumber()
	{
		try
		{
			return value == null ? null : Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public Uni<IRelationshipValue<P, S, String>> update(Mutiny.Session session, ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.setValue(session, rel, link, value).map(updated -> {
			link = updated;
			return this;
		});
	}
}
