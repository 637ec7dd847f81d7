/*
 * Stand-in for the data-model framework (not served by any registry here): a row of a table with
 * classifications (party, resource item, arrangement, event, product, rules), and what each kind
 * does with its relationship tables. Classifications named by a constant are made when missing.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IContainsClassifications;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEventType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import static com.guicedee.activitymaster.fsdm.implementations.Warehouse.*;

public abstract class Row<J extends Row<J>> implements IWarehouseTable, IContainsClassifications<J>
{
	protected final Kind kind;
	protected final UUID id;
	private final OffsetDateTime effectiveFromDate;
	private final OffsetDateTime effectiveToDate;

	protected Row(Kind kind, UUID id, Object[] dates)
	{
		this.kind = kind;
		this.id = id;
		this.effectiveFromDate = time(dates[0]);
		this.effectiveToDate = time(dates[1]);
	}

	/**
	 * Reads the row of the kind with that id and makes its object; fails when there is none.
	 */
	public static <R> Uni<R> load(Mutiny.Session session, Kind kind, UUID id, BiFunction<UUID, Object[], R> make)
	{
		return Warehouse.load(session, kind, id, null).map(dates -> make.apply(id, dates));
	}

	static UUID systemId(ISystems<?, ?> system)
	{
		return system == null ? null : system.getId();
	}

	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public OffsetDateTime getEffectiveFromDate()
	{
		return effectiveFromDate;
	}

	@Override
	public OffsetDateTime getEffectiveToDate()
	{
		return effectiveToDate;
	}

	@SuppressWarnings("unchecked")
	private IRelationshipValue<J, IClassification<?, ?>, String> classified(Link link, UUID classification, Enum<?> name)
	{
		return new Relationship<J, IClassification<?, ?>>(kind.classifications(), link, (J) this, new NamedRow(classification, name.name(), null));
	}

	@Override
	public Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrReuseClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.classification(session, classification, null, systemId(system))
		                .chain(cid -> links(session, kind.classifications(), id, cid, null, value)
				                .chain(found -> found.isEmpty() ? link(session, kind.classifications(), id, cid, null, value, systemId(system)) : Uni.createFrom().item(found.getFirst()))
				                .map(link -> classified(link, cid, classification)));
	}

	@Override
	public Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return addOrUpdateClassification(session, classification, null, value, system, identityToken);
	}

	@Override
	public Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.classification(session, classification, null, systemId(system))
		                .chain(cid -> setLink(session, kind.classifications(), id, cid, null, searchValue, value, systemId(system))
				                .map(link -> classified(link, cid, classification)));
	}

	@Override
	public Uni<IRelationshipValue<J, IClassification<?, ?>, String>> findClassification(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken)
	{
		return findType(session, CLASSIFICATION, classification.name())
				.chain(cid -> cid == null ? Uni.createFrom().<IRelationshipValue<J, IClassification<?, ?>, String>>nullItem()
				                          : links(session, kind.classifications(), id, cid, null, null)
						                          .map(found -> found.isEmpty() ? null : classified(found.getLast(), cid, classification)));
	}

	/**
	 * See IQueryBuilderClassifications: the row [id, first, names...] of this kind's entity.
	 */
	public Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String firstClassification, String entityId, ISystems<?, ?> system, UUID[] identityToken, String... classifications)
	{
		UUID entity = UUID.fromString(entityId);
		return namedValues(session, kind.classifications(), CLASSIFICATION, entity).map(values -> {
			Map<String, String> byName = new HashMap<>();
			values.forEach(value -> byName.put(value[0], value[1]));
			Object[] row = new Object[classifications.length + 2];
			row[0] = entity;
			row[1] = byName.get(firstClassification);
			boolean any = row[1] != null;
			for (int i = 0; i < classifications.length; i++)
			{
				row[i + 2] = byName.get(classifications[i]);
				any |= row[i + 2] != null;
			}
			return any ? List.<Object[]>of(row) : List.of();
		});
	}

	/**
	 * The rows of the kind linked under the classification (and value) from this row, each made
	 * by the loader, as relationships from this row.
	 */
	protected <P, S> Uni<List<IRelationshipValue<P, S, String>>> linked(Mutiny.Session session, Rel rel, String classification, String value, Kind target,
	                                                                   BiFunction<UUID, Object[], S> make)
	{
		return findType(session, CLASSIFICATION, classification).chain(cid -> {
			if (cid == null)
			{
				return Uni.createFrom().item(new ArrayList<>());
			}
			return links(session, rel, id, null, cid, value).chain(found -> sequence(found.stream()
			                                                                                .map(link -> load(session, target, link.b(), make)
					                                                                                .map(row -> this.<P, S>relationship(rel, link, row)))
			                                                                                .toList()));
		});
	}

	@SuppressWarnings("unchecked")
	protected <P, S> IRelationshipValue<P, S, String> relationship(Rel rel, Link link, S secondary)
	{
		return new Relationship<>(rel, link, (P) this, secondary);
	}

	public static class Party extends Row<Party> implements IInvolvedParty<Party, Party>
	{
		public Party(UUID id, Object[] dates)
		{
			super(PARTY, id, dates);
		}

		@Override
		public Uni<IRelationshipValue<Party, String, String>> addInvolvedPartyNameType(Mutiny.Session session, NameTypes nameType, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, NAME_TYPE, nameType.name(), null, systemId(system))
					.chain(typeId -> setLink(session, PARTY_NAMES, id, typeId, null, null, value, systemId(system)))
					.map(link -> new Relationship<>(PARTY_NAMES, link, this, nameType.name()));
		}

		@Override
		public Uni<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, String>> addChild(Mutiny.Session session, IInvolvedParty<?, ?> child, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, CLASSIFICATION, classification, null, systemId(system))
					.chain(cid -> link(session, kind.children(), id, child.getId(), cid, value, systemId(system)))
					.map(link -> relationship(kind.children(), link, child));
		}

		@Override
		public Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return linked(session, kind.children(), classification, value, PARTY, Party::new);
		}
	}

	public static class ResourceItem extends Row<ResourceItem> implements IResourceItem<ResourceItem, ResourceItem>, IResourceItemQueryBuilder<ResourceItem, ResourceItem>
	{
		public ResourceItem(UUID id, Object[] dates)
		{
			super(RESOURCE, id, dates);
		}

		@Override
		public Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken)
		{
			return Warehouse.load(session, RESOURCE, id, "resourceitemdata").map(row -> (byte[]) row[2]);
		}

		@Override
		public ResourceItem builder(Mutiny.Session session)
		{
			return this;
		}

		@Override
		public Uni<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, String>> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, CLASSIFICATION, classification, null, systemId(system))
					.chain(cid -> link(session, kind.children(), id, child.getId(), cid, value, systemId(system)))
					.chain(link -> load(session, RESOURCE, child.getId(), ResourceItem::new).map(item -> relationship(kind.children(), link, item)));
		}

		@Override
		public Uni<List<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return linked(session, kind.children(), classification, value, RESOURCE, ResourceItem::new);
		}
	}

	public static class Arrangement extends Row<Arrangement> implements IArrangement<Arrangement, Arrangement>, IArrangementQueryBuilder<Arrangement, Arrangement>
	{
		public Arrangement(UUID id, Object[] dates)
		{
			super(ARRANGEMENT, id, dates);
		}

		@Override
		public Arrangement builder(Mutiny.Session session)
		{
			return this;
		}

		@Override
		public Uni<List<IRelationshipValue<IArrangement<?, ?>, IArrangement<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return linked(session, kind.children(), classification, value, ARRANGEMENT, Arrangement::new);
		}

		@Override
		public Uni<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, String>> findResourceItem(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken)
		{
			return this.<IArrangement<?, ?>, IResourceItem<?, ?>>linked(session, kind.resources(), classification, value, RESOURCE, ResourceItem::new)
			           .map(found -> found.isEmpty() ? null : first ? found.getFirst() : found.getLast());
		}
	}

	public static class Event extends Row<Event> implements IEvent<Event, Event>
	{
		public Event(UUID id, Object[] dates)
		{
			super(EVENT, id, dates);
		}

		@Override
		public Uni<IRelationshipValue<IEvent<?, ?>, IEventType<?, ?>, String>> findEventType(Mutiny.Session session, String classification, String eventType, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			String classificationName = classification == null ? DefaultClassifications.NoClassification.name() : classification;
			return type(session, EVENT_TYPE, eventType, null, systemId(system))
					.chain(typeId -> type(session, CLASSIFICATION, classificationName, null, systemId(system))
							.chain(cid -> links(session, kind.types(), id, typeId, cid, value)
									.chain(found -> found.isEmpty() ? link(session, kind.types(), id, typeId, cid, value, systemId(system)) : Uni.createFrom().item(found.getFirst())))
							.map(link -> relationship(kind.types(), link, new NamedRow(typeId, eventType, null))));
		}
	}

	public static class Product extends Row<Product> implements IProduct<Product, Product>
	{
		public Product(UUID id, Object[] dates)
		{
			super(PRODUCT, id, dates);
		}
	}

	public static class Rules extends Row<Rules> implements IRules<Rules, Rules>
	{
		public Rules(UUID id, Object[] dates)
		{
			super(RULES, id, dates);
		}

		@Override
		public Uni<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, String>> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, CLASSIFICATION, classification, null, systemId(system))
					.chain(cid -> setLink(session, kind.resources(), id, resourceItem.getId(), cid, searchValue, value, systemId(system)))
					.map(link -> relationship(kind.resources(), link, resourceItem));
		}
	}
}
