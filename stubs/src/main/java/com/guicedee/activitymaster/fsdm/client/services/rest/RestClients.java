/*
 * Stand-in for the data-model framework's REST client (not served by any registry here). In
 * production it calls the framework's server over HTTP; here each call runs in its own transaction
 * of the framework's session factory on the same tables as the in-process services, acting as the
 * named system of the configured enterprise. Classifications and types are named by text and made
 * when missing (described by their name). A missing row fails the Uni with NoResultException.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyFindDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartySearchByIdentificationDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyUpdateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.resourceitems.ResourceItemUpdateDataDTO;
import com.guicedee.activitymaster.fsdm.implementations.Warehouse;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import static com.guicedee.activitymaster.fsdm.implementations.Warehouse.*;

@Singleton
public class RestClients
{
	@Inject
	private Mutiny.SessionFactory sessionFactory;

	/**
	 * Runs the call in its own transaction as the named system of the configured enterprise.
	 */
	private <T> Uni<T> call(String system, BiFunction<Mutiny.Session, UUID, Uni<T>> work)
	{
		return sessionFactory.withTransaction(session -> restSystem(session, system, ActivityMasterConfiguration.applicationEnterpriseName)
				.chain(found -> work.apply(session, found.getId())));
	}

	/**
	 * Adds or sets each named value on the row: one link per name (a classification or a type).
	 */
	private static Uni<List<Link>> setAll(Mutiny.Session session, Rel rel, TypeTable names, UUID row, UUID classification, Map<String, String> values, UUID system)
	{
		List<Uni<Link>> steps = new ArrayList<>();
		if (values != null)
		{
			values.forEach((name, value) -> steps.add(type(session, names, name, null, system)
					                                          .chain(id -> setLink(session, rel, row, id, classification, null, value, system))));
		}
		return sequence(steps);
	}

	private static Map<String, String> map(RelationshipUpdateEntry entry)
	{
		return entry == null ? null : entry.getAddOrUpdate();
	}

	private static Uni<UUID> noClassification(Mutiny.Session session, UUID system)
	{
		return type(session, CLASSIFICATION, DefaultClassifications.NoClassification.name(), DefaultClassifications.NoClassification.classificationDescription(), system);
	}

	private static Map<String, String> toMap(List<String[]> values)
	{
		Map<String, String> map = new LinkedHashMap<>();
		values.forEach(value -> map.put(value[0], value[1]));
		return map;
	}

	// ---- parties ----

	public Uni<PartyDTO> createParty(String system, PartyCreateDTO dto)
	{
		return call(system, (session, systemId) -> insert(session, PARTY, dto.getKey(), systemId)
				.call(partyId -> dto.getIdentificationType() == null ? Uni.createFrom().voidItem()
				                                                     : type(session, IDENTIFICATION_TYPE, dto.getIdentificationType(), null, systemId)
						                                                     .chain(typeId -> link(session, PARTY_IDENTIFICATIONS, partyId, typeId, null, dto.getIdentificationValue(), systemId)))
				.call(partyId -> setAll(session, PARTY_NAMES, NAME_TYPE, partyId, null, dto.getNameTypes(), systemId))
				.call(partyId -> setAll(session, PARTY.classifications(), CLASSIFICATION, partyId, null, dto.getClassifications(), systemId))
				.chain(partyId -> party(session, partyId, null)));
	}

	public Uni<PartyDTO> updateParty(String system, PartyUpdateDTO dto)
	{
		return call(system, (session, systemId) -> load(session, PARTY, dto.getPartyId(), null)
				.call(() -> setAll(session, PARTY.classifications(), CLASSIFICATION, dto.getPartyId(), null, map(dto.getClassifications()), systemId))
				.chain(() -> party(session, dto.getPartyId(), null)));
	}

	public Uni<PartyDTO> findParty(String system, PartyFindDTO dto)
	{
		return call(system, (session, systemId) -> load(session, PARTY, dto.getPartyId(), null).chain(() -> party(session, dto.getPartyId(), dto.getIncludes())));
	}

	public Uni<List<PartyDTO>> searchPartiesByIdentification(String system, PartySearchByIdentificationDTO dto)
	{
		return call(system, (session, systemId) -> rows(session, "SELECT DISTINCT x.involvedpartyid FROM party.involvedpartyxidentificationtype x "
		                                                         + "JOIN party.identificationtype t ON t.identificationtypeid = x.identificationtypeid "
		                                                         + "JOIN party.involvedparty p ON p.involvedpartyid = x.involvedpartyid "
		                                                         + "WHERE t.identificationtypename = :type AND x.effectivetodate IS NULL AND p.effectivetodate IS NULL",
		                                                "type", dto.getIdentificationType())
				.chain(found -> sequence(found.stream().map(row -> party(session, (UUID) row[0], dto.getIncludes())).toList())));
	}

	/**
	 * The party with what the includes name (everything when they are null).
	 */
	private static Uni<PartyDTO> party(Mutiny.Session session, UUID partyId, List<PartyDataIncludes> includes)
	{
		PartyDTO party = new PartyDTO().setPartyId(partyId);
		return Uni.createFrom().voidItem()
		          .call(() -> includes != null && !includes.contains(PartyDataIncludes.IdentificationTypes) ? Uni.createFrom().voidItem()
		                                                                                                 : namedValues(session, PARTY_IDENTIFICATIONS, IDENTIFICATION_TYPE, partyId).invoke(values -> party.setIdentificationTypes(toMap(values))))
		          .call(() -> includes != null && !includes.contains(PartyDataIncludes.NameTypes) ? Uni.createFrom().voidItem()
		                                                                                       : namedValues(session, PARTY_NAMES, NAME_TYPE, partyId).invoke(values -> party.setNameTypes(toMap(values))))
		          .call(() -> includes != null && !includes.contains(PartyDataIncludes.Classifications) ? Uni.createFrom().voidItem()
		                                                                                             : namedValues(session, PARTY.classifications(), CLASSIFICATION, partyId).invoke(values -> party.setClassifications(toMap(values))))
		          .replaceWith(party);
	}

	// ---- resource items ----

	public Uni<ResourceItemDTO> createResourceItem(String system, ResourceItemCreateDTO dto)
	{
		return call(system, (session, systemId) -> type(session, RESOURCE_TYPE, dto.getType(), null, systemId)
				.chain(typeId -> insert(session, RESOURCE, dto.getKey(), systemId, "resourceitemtypeid", typeId, "resourceitemdatavalue", dto.getDataValue(),
				                        "resourceitemdata", dto.getData() == null ? new byte[0] : dto.getData()))
				.call(itemId -> dto.getEvent() == null ? Uni.createFrom().voidItem()
				                                       : load(session, EVENT, dto.getEvent().getEventId(), null)
						                                       .chain(() -> noClassification(session, systemId))
						                                       .chain(cid -> link(session, EVENT.resources(), dto.getEvent().getEventId(), itemId, cid, dto.getEvent().getSummary(), systemId)))
				.map(itemId -> new ResourceItemDTO().setResourceItemId(itemId)));
	}

	public Uni<ResourceItemDTO> updateResourceItemData(String system, ResourceItemUpdateDataDTO dto)
	{
		return call(system, (session, systemId) -> execute(session, "UPDATE resource.resourceitem SET resourceitemdata = :data WHERE resourceitemid = :id",
		                                                   "data", dto.getData() == null ? new byte[0] : dto.getData(), "id", dto.getResourceItemId())
				.map(updated -> {
					if (updated == 0)
					{
						throw new NoResultException("No resource item with id " + dto.getResourceItemId());
					}
					return new ResourceItemDTO().setResourceItemId(dto.getResourceItemId());
				}));
	}

	public Uni<byte[]> getResourceItemData(String system, UUID resourceItemId)
	{
		return call(system, (session, systemId) -> load(session, RESOURCE, resourceItemId, "resourceitemdata").map(row -> (byte[]) row[2]));
	}

	// ---- arrangements ----

	public Uni<ArrangementDTO> createArrangement(String system, ArrangementCreateDTO dto)
	{
		String classification = dto.getClassification() == null ? DefaultClassifications.NoClassification.name() : dto.getClassification();
		return call(system, (session, systemId) -> insert(session, ARRANGEMENT, dto.getKey(), systemId)
				.call(arrangementId -> type(session, ARRANGEMENT_TYPE, dto.getType(), null, systemId)
						.chain(typeId -> type(session, CLASSIFICATION, classification, null, systemId)
								.chain(cid -> link(session, ARRANGEMENT.types(), arrangementId, typeId, cid, dto.getTypeValue(), systemId))))
				.call(arrangementId -> setAll(session, ARRANGEMENT.classifications(), CLASSIFICATION, arrangementId, null, dto.getClassifications(), systemId))
				.call(arrangementId -> setResources(session, arrangementId, dto.getResources(), systemId))
				.chain(arrangementId -> arrangement(session, arrangementId)));
	}

	public Uni<ArrangementDTO> findArrangement(String system, ArrangementFindDTO dto)
	{
		return call(system, (session, systemId) -> arrangement(session, dto.getArrangementId()));
	}

	public Uni<ArrangementDTO> updateArrangement(String system, ArrangementUpdateDTO dto)
	{
		UUID arrangementId = dto.getArrangementId();
		return call(system, (session, systemId) -> load(session, ARRANGEMENT, arrangementId, null)
				.call(() -> setAll(session, ARRANGEMENT.classifications(), CLASSIFICATION, arrangementId, null, map(dto.getClassifications()), systemId))
				.call(() -> setResources(session, arrangementId, map(dto.getResources()), systemId))
				.call(() -> addChildren(session, arrangementId, map(dto.getChildArrangements()), systemId))
				.chain(() -> arrangement(session, arrangementId)));
	}

	/**
	 * Links each resource item under its classification, in place of the one linked there before.
	 */
	private static Uni<List<Link>> setResources(Mutiny.Session session, UUID arrangementId, Map<String, String> resources, UUID systemId)
	{
		List<Uni<Link>> steps = new ArrayList<>();
		if (resources != null)
		{
			Rel rel = ARRANGEMENT.resources();
			resources.forEach((name, itemId) -> steps.add(type(session, CLASSIFICATION, name, null, systemId)
					                                              .chain(cid -> links(session, rel, arrangementId, null, cid, null)
							                                              .chain(old -> sequence(old.stream().map(link -> expire(session, rel, link)).toList()))
							                                              .chain(() -> link(session, rel, arrangementId, UUID.fromString(itemId), cid, itemId, systemId)))));
		}
		return sequence(steps);
	}

	/**
	 * Links as a child, under the classification, the arrangement whose type value is the value
	 * (the newest such, preferring one typed under that classification).
	 */
	private static Uni<List<Link>> addChildren(Mutiny.Session session, UUID arrangementId, Map<String, String> children, UUID systemId)
	{
		List<Uni<Link>> steps = new ArrayList<>();
		if (children != null)
		{
			Rel rel = ARRANGEMENT.children();
			children.forEach((name, typeValue) -> steps.add(type(session, CLASSIFICATION, name, null, systemId)
					                                                .chain(cid -> rows(session, "SELECT arrangementid FROM arrangement.arrangementxarrangementtype WHERE value = :value AND effectivetodate IS NULL "
					                                                                            + "AND arrangementid <> :parent ORDER BY (classificationid = :classification) DESC, warehousecreatedtimestamp DESC LIMIT 1",
					                                                                   "value", typeValue, "parent", arrangementId, "classification", cid)
							                                                .chain(found -> {
								                                                if (found.isEmpty())
								                                                {
									                                                throw new NoResultException("No arrangement with the type value " + typeValue);
								                                                }
								                                                UUID child = (UUID) found.getFirst()[0];
								                                                return links(session, rel, arrangementId, child, cid, null)
										                                                .chain(old -> old.isEmpty() ? link(session, rel, arrangementId, child, cid, typeValue, systemId) : Uni.createFrom().item(old.getFirst()));
							                                                }))));
		}
		return sequence(steps);
	}

	/**
	 * The arrangement with its classification values and resource item ids, by classification name.
	 */
	private static Uni<ArrangementDTO> arrangement(Mutiny.Session session, UUID arrangementId)
	{
		ArrangementDTO arrangement = new ArrangementDTO().setArrangementId(arrangementId);
		return load(session, ARRANGEMENT, arrangementId, null)
				.chain(() -> namedValues(session, ARRANGEMENT.classifications(), CLASSIFICATION, arrangementId))
				.invoke(values -> arrangement.setClassifications(toMap(values)))
				.chain(() -> namedValues(session, ARRANGEMENT.resources(), CLASSIFICATION, arrangementId))
				.invoke(values -> arrangement.setResources(toMap(values)))
				.replaceWith(arrangement);
	}

	// ---- events ----

	public Uni<EventDTO> createEvent(String system, EventCreateDTO dto)
	{
		return call(system, (session, systemId) -> insert(session, EVENT, null, systemId)
				.call(eventId -> noClassification(session, systemId).chain(cid -> setAll(session, EVENT.types(), EVENT_TYPE, eventId, cid, dto.getTypes(), systemId)))
				.call(eventId -> setAll(session, EVENT.classifications(), CLASSIFICATION, eventId, null, dto.getClassifications(), systemId))
				.map(eventId -> new EventDTO().setEventId(eventId)));
	}

	public Uni<EventDTO> updateEvent(String system, EventUpdateDTO dto)
	{
		UUID eventId = dto.getEventId();
		return call(system, (session, systemId) -> load(session, EVENT, eventId, null)
				.call(() -> noClassification(session, systemId).chain(cid -> setAll(session, EVENT.types(), EVENT_TYPE, eventId, cid, map(dto.getTypes()), systemId)))
				.call(() -> setAll(session, EVENT.classifications(), CLASSIFICATION, eventId, null, map(dto.getClassifications()), systemId))
				.replaceWith(() -> new EventDTO().setEventId(eventId)));
	}
}
