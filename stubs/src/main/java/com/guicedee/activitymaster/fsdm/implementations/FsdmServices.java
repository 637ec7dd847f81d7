/*
 * Stand-in for the data-model framework (not served by any registry here): its in-process
 * services, working through the caller's session on the tables of fsdm/schema.sql.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.client.utils.Pair;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import static com.guicedee.activitymaster.fsdm.implementations.Row.systemId;
import static com.guicedee.activitymaster.fsdm.implementations.Warehouse.*;

public final class FsdmServices
{
	private FsdmServices()
	{
	}

	/**
	 * A null item instead of the NoResultException of a missing row.
	 */
	static <T> Uni<T> orNull(Uni<T> find)
	{
		return find.onFailure(NoResultException.class).recoverWithNull();
	}

	@Singleton
	public static class EnterpriseService implements IEnterpriseService<EnterpriseService>
	{
		@Override
		public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String enterpriseName)
		{
			return findEnterprise(session, enterpriseName);
		}
	}

	@Singleton
	public static class SystemsService implements ISystemsService<SystemsService>
	{
		@Override
		public Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String systemName, String description, UUID... identityToken)
		{
			return createSystem(session, enterprise.getId(), systemName, description);
		}

		@Override
		public Uni<UUID> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system)
		{
			return registerSystem(session, system.getId());
		}
	}

	@Singleton
	public static class ClassificationService implements IClassificationService<ClassificationService>
	{
		@Override
		public Uni<IClassification<?, ?>> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken)
		{
			return Warehouse.classification(session, classification, parent, systemId(system)).map(id -> new NamedRow(id, classification.name(), null));
		}

		@Override
		public Uni<IClassification<?, ?>> find(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken)
		{
			return findType(session, CLASSIFICATION, classification.name()).map(id -> {
				if (id == null)
				{
					throw new NoResultException("No classification named " + classification.name());
				}
				return new NamedRow(id, classification.name(), null);
			});
		}
	}

	@Singleton
	public static class InvolvedPartyService implements IInvolvedPartyService<InvolvedPartyService>
	{
		@Override
		public Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identificationTypeAndValue, boolean organic, UUID... identityToken)
		{
			return insert(session, PARTY, id, systemId(system))
					.call(partyId -> identificationTypeAndValue == null ? Uni.createFrom().voidItem()
					                                                    : type(session, IDENTIFICATION_TYPE, identificationTypeAndValue.getKey(), null, systemId(system))
							                                                    .chain(typeId -> link(session, PARTY_IDENTIFICATIONS, partyId, typeId, null, identificationTypeAndValue.getValue(), systemId(system))))
					.chain(partyId -> find(session, partyId));
		}

		@Override
		public Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id)
		{
			return Row.load(session, PARTY, id, Row.Party::new);
		}

		@Override
		public Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id)
		{
			return orNull(find(session, id));
		}
	}

	@Singleton
	public static class ResourceItemService implements IResourceItemService<ResourceItemService>
	{
		@Override
		public Uni<Void> createType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, RESOURCE_TYPE, type, description, systemId(system)).replaceWithVoid();
		}

		@Override
		public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return create(session, type, id, value, new byte[0], system, identityToken);
		}

		@Override
		public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, RESOURCE_TYPE, type, null, systemId(system))
					.chain(typeId -> insert(session, RESOURCE, id, systemId(system), "resourceitemtypeid", typeId, "resourceitemdatavalue", value, "resourceitemdata", data))
					.chain(itemId -> Row.load(session, RESOURCE, itemId, Row.ResourceItem::new));
		}

		@Override
		public Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id)
		{
			return orNull(Row.load(session, RESOURCE, id, Row.ResourceItem::new));
		}

		@Override
		public Uni<IResourceItem<?, ?>> findByClassification(Mutiny.Session session, String type, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return rows(session, "SELECT r.resourceitemid FROM resource.resourceitem r "
			                     + "JOIN resource.resourceitemtype t ON t.resourceitemtypeid = r.resourceitemtypeid "
			                     + "JOIN resource.resourceitemxclassification x ON x.resourceitemid = r.resourceitemid AND x.effectivetodate IS NULL "
			                     + "JOIN classification.classification c ON c.classificationid = x.classificationid "
			                     + "WHERE t.resourceitemtypename = :type AND c.classificationname = :classification AND x.value = :value AND r.effectivetodate IS NULL "
			                     + "ORDER BY r.warehousecreatedtimestamp DESC LIMIT 1",
			            "type", type, "classification", classification, "value", value)
					.chain(found -> found.isEmpty() ? Uni.createFrom().nullItem() : findByUUID(session, uuid(found.getFirst()[0])));
		}
	}

	@Singleton
	public static class ArrangementsService implements IArrangementsService<ArrangementsService>
	{
		@Override
		public Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id)
		{
			return Row.load(session, ARRANGEMENT, id, Row.Arrangement::new);
		}
	}

	@Singleton
	public static class EventService implements IEventService<EventService>
	{
		@Override
		public Uni<IEvent<?, ?>> createEvent(Mutiny.Session session, String eventType, ISystems<?, ?> system, UUID... identityToken)
		{
			return insert(session, EVENT, null, systemId(system))
					.chain(eventId -> Row.load(session, EVENT, eventId, Row.Event::new))
					.call(event -> event.findEventType(session, DefaultClassifications.NoClassification.name(), eventType, "", system, identityToken))
					.map(event -> event);
		}
	}

	@Singleton
	public static class ProductService implements IProductService<ProductService>
	{
		@Override
		public Uni<Void> createProductType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, PRODUCT_TYPE, type, description, systemId(system)).replaceWithVoid();
		}

		@Override
		public Uni<IProduct<?, ?>> createProduct(Mutiny.Session session, String type, UUID id, String name, String description, String code, ISystems<?, ?> system, UUID... identityToken)
		{
			return type(session, PRODUCT_TYPE, type, null, systemId(system))
					.chain(typeId -> insert(session, PRODUCT, id, systemId(system), "producttypeid", typeId, "productname", name, "productdesc", description, "productcode", code))
					.chain(productId -> find(session, productId));
		}

		@Override
		public Uni<IProduct<?, ?>> find(Mutiny.Session session, UUID id)
		{
			return Row.load(session, PRODUCT, id, Row.Product::new);
		}

		@Override
		public Uni<List<IRelationshipValue<IProduct<?, ?>, IResourceItem<?, ?>, ?>>> findProductByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return linkedTo(session, PRODUCT, resourceItem, classification, value, Row.Product::new);
		}
	}

	@Singleton
	public static class RulesService implements IRulesService<RulesService>
	{
		@Override
		public Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id)
		{
			return Row.load(session, RULES, id, Row.Rules::new);
		}

		@Override
		public Uni<List<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?>>> findRulesByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
		{
			return linkedTo(session, RULES, resourceItem, classification, value, Row.Rules::new);
		}
	}

	/**
	 * The rows of the kind linked to the resource item under the classification (and value).
	 */
	private static <P> Uni<List<IRelationshipValue<P, IResourceItem<?, ?>, ?>>> linkedTo(Mutiny.Session session, Kind kind, IResourceItem<?, ?> resourceItem, String classification, String value,
	                                                                                   java.util.function.BiFunction<UUID, Object[], P> make)
	{
		return findType(session, CLASSIFICATION, classification).chain(cid -> cid == null ? Uni.createFrom().item(List.of())
		                                                                                  : links(session, kind.resources(), null, resourceItem.getId(), cid, value)
				                                                                                  .chain(found -> sequence(found.stream()
				                                                                                                                .map(link -> Row.load(session, kind, link.a(), make)
						                                                                                                                .<IRelationshipValue<P, IResourceItem<?, ?>, ?>>map(row -> new Relationship<>(kind.resources(), link, row, resourceItem)))
				                                                                                                                .toList())));
	}
}
