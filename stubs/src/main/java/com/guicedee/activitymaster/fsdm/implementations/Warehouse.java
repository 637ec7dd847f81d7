/*
 * Stand-in for the data-model framework (not served by any registry here): the SQL that its
 * services and REST client share, run through the caller's Mutiny.Session on the tables of
 * fsdm/schema.sql. Types (classifications, identification, name, resource item, arrangement,
 * event and product types) are found by name and made when missing; relationship rows link two
 * rows with a value and, for some tables, a classification, and are in force while their
 * effectivetodate is null.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

public final class Warehouse
{
	/**
	 * A type table: the column that names a type and, where the table has one, its description.
	 */
	public record TypeTable(String table, String id, String name, String description)
	{
	}

	/**
	 * A relationship table from column a to column b; classified ones also carry a classification.
	 */
	public record Rel(String table, String a, String b, String value, boolean classified)
	{
	}

	/**
	 * A table of rows with classifications, and its relationship tables.
	 */
	public record Kind(String table, String id, Rel classifications, Rel children, Rel resources, Rel types)
	{
	}

	public static final TypeTable CLASSIFICATION = new TypeTable("classification.classification", "classificationid", "classificationname", "classificationdesc");
	public static final TypeTable IDENTIFICATION_TYPE = new TypeTable("party.identificationtype", "identificationtypeid", "identificationtypename", "identificationtypedesc");
	public static final TypeTable NAME_TYPE = new TypeTable("party.nametype", "nametypeid", "nametypename", "nametypedesc");
	public static final TypeTable RESOURCE_TYPE = new TypeTable("resource.resourceitemtype", "resourceitemtypeid", "resourceitemtypename", "resourceitemtypedesc");
	public static final TypeTable ARRANGEMENT_TYPE = new TypeTable("arrangement.arrangementtype", "arrangementtypeid", "arrangementtypedescription", null);
	public static final TypeTable EVENT_TYPE = new TypeTable("event.eventtype", "eventtypeid", "eventtypedesc", null);
	public static final TypeTable PRODUCT_TYPE = new TypeTable("product.producttype", "producttypeid", "producttypename", "producttypedesc");

	public static final Rel PARTY_IDENTIFICATIONS = new Rel("party.involvedpartyxidentificationtype", "involvedpartyid", "identificationtypeid", "value", false);
	public static final Rel PARTY_NAMES = new Rel("party.involvedpartyxnametype", "involvedpartyid", "nametypeid", "value", false);

	public static final Kind PARTY = new Kind("party.involvedparty", "involvedpartyid",
			new Rel("classification.classificationxinvolvedparty", "involvedpartyid", "classificationid", "classificationvalue", false),
			new Rel("party.involvedpartyxinvolvedparty", "parentinvolvedpartyid", "childinvolvedpartyid", "value", true), null, null);
	public static final Kind RESOURCE = new Kind("resource.resourceitem", "resourceitemid",
			new Rel("resource.resourceitemxclassification", "resourceitemid", "classificationid", "value", false),
			new Rel("resource.resourceitemxresourceitem", "parentresourceitemid", "childresourceitemid", "value", true), null, null);
	public static final Kind ARRANGEMENT = new Kind("arrangement.arrangement", "arrangementid",
			new Rel("arrangement.arrangementxclassification", "arrangementid", "classificationid", "value", false),
			new Rel("arrangement.arrangementxarrangement", "parentarrangementid", "childarrangementid", "value", true),
			new Rel("arrangement.arrangementxresourceitem", "arrangementid", "resourceitemid", "value", true),
			new Rel("arrangement.arrangementxarrangementtype", "arrangementid", "arrangementtypeid", "value", true));
	public static final Kind EVENT = new Kind("event.event", "eventid",
			new Rel("event.eventxclassification", "eventid", "classificationid", "value", false), null,
			new Rel("event.eventxresourceitem", "eventid", "resourceitemid", "value", true),
			new Rel("event.eventxeventtype", "eventid", "eventtypeid", "value", true));
	public static final Kind PRODUCT = new Kind("product.product", "productid",
			new Rel("product.productxclassification", "productid", "classificationid", "value", false), null,
			new Rel("product.productxresourceitem", "productid", "resourceitemid", "value", true), null);
	public static final Kind RULES = new Kind("rules.rules", "rulesid",
			new Rel("rules.rulesxclassification", "rulesid", "classificationid", "value", false), null,
			new Rel("rules.rulesxresourceitem", "rulesid", "resourceitemid", "value", true), null);

	private Warehouse()
	{
	}

	/**
	 * Runs a native select; each row comes back as an array, also when it has one column.
	 */
	public static Uni<List<Object[]>> rows(Mutiny.Session session, String sql, Object... parameters)
	{
		Mutiny.Query<Object> query = session.createNativeQuery(sql);
		for (int i = 0; i < parameters.length; i += 2)
		{
			query.setParameter((String) parameters[i], parameters[i + 1]);
		}
		return query.getResultList()
		            .map(list -> list.stream()
		                             .map(row -> row instanceof Object[] array ? array : new Object[]{row})
		                             .toList());
	}

	public static Uni<Integer> execute(Mutiny.Session session, String sql, Object... parameters)
	{
		Mutiny.Query<Object> query = session.createNativeQuery(sql);
		for (int i = 0; i < parameters.length; i += 2)
		{
			query.setParameter((String) parameters[i], parameters[i + 1]);
		}
		return query.executeUpdate();
	}

	/**
	 * The first row's values, or a failure with NoResultException saying what was missing.
	 */
	static Uni<Object[]> single(Mutiny.Session session, String missing, String sql, Object... parameters)
	{
		return rows(session, sql, parameters).map(list -> {
			if (list.isEmpty())
			{
				throw new NoResultException(missing);
			}
			return list.getFirst();
		});
	}

	public static OffsetDateTime time(Object value)
	{
		return switch (value)
		{
			case null -> null;
			case OffsetDateTime offset -> offset;
			case Timestamp timestamp -> timestamp.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
			case LocalDateTime local -> local.atZone(ZoneId.systemDefault()).toOffsetDateTime();
			default -> OffsetDateTime.parse(value.toString());
		};
	}

	public static UUID uuid(Object value)
	{
		return value == null ? null : value instanceof UUID id ? id : UUID.fromString(value.toString());
	}

	public static <T> Uni<List<T>> sequence(List<Uni<T>> steps)
	{
		Uni<List<T>> chain = Uni.createFrom().item(new ArrayList<>());
		for (Uni<T> step : steps)
		{
			chain = chain.chain(list -> step.map(item -> {
				list.add(item);
				return list;
			}));
		}
		return chain;
	}

	// ---- types ----

	/**
	 * The id of the named type, null when there is none.
	 */
	public static Uni<UUID> findType(Mutiny.Session session, TypeTable type, String name)
	{
		return rows(session, "SELECT " + type.id() + " FROM " + type.table() + " WHERE " + type.name() + " = :name", "name", name)
				.map(list -> list.isEmpty() ? null : uuid(list.getFirst()[0]));
	}

	/**
	 * The id of the named type, made with the description (the name when null) when missing.
	 */
	public static Uni<UUID> type(Mutiny.Session session, TypeTable type, String name, String description, UUID systemId)
	{
		if (name == null)
		{
			return Uni.createFrom().failure(new IllegalArgumentException("A " + type.table() + " needs a name"));
		}
		return findType(session, type, name).chain(found -> found != null ? Uni.createFrom().item(found) : createType(session, type, name, description, systemId));
	}

	static Uni<UUID> createType(Mutiny.Session session, TypeTable type, String name, String description, UUID systemId)
	{
		boolean described = type.description() != null;
		return execute(session, "INSERT INTO " + type.table() + " (" + type.id() + ", " + type.name() + (described ? ", " + type.description() : "") + ", systemid) VALUES (:id, :name"
		                        + (described ? ", :description" : "") + ", :system) ON CONFLICT (" + type.name() + ") DO NOTHING",
		               described ? new Object[]{"id", UUID.randomUUID(), "name", name, "description", description == null ? name : description, "system", systemId}
		                         : new Object[]{"id", UUID.randomUUID(), "name", name, "system", systemId})
				.chain(() -> findType(session, type, name));
	}

	/**
	 * The id of the classification named by the constant, made with the constant's
	 * classificationDescription() and concept() (and under the parent) when missing.
	 */
	public static Uni<UUID> classification(Mutiny.Session session, Enum<?> classification, Enum<?> parent, UUID systemId)
	{
		return findType(session, CLASSIFICATION, classification.name()).chain(found -> {
			if (found != null)
			{
				return Uni.createFrom().item(found);
			}
			Uni<UUID> parentId = parent == null ? Uni.createFrom().nullItem() : classification(session, parent, null, systemId);
			return parentId.chain(parentClassification -> {
				String description = describe(classification, "classificationDescription");
				String concept = describe(classification, "concept");
				return execute(session, "INSERT INTO classification.classification (classificationid, classificationname, classificationdesc, concept, parentclassificationid, systemid) "
				                        + "VALUES (:id, :name, :description, :concept, :parent, :system) ON CONFLICT (classificationname) DO NOTHING",
				               "id", UUID.randomUUID(), "name", classification.name(), "description", description == null ? classification.name() : description,
				               "concept", concept == null ? "" : concept, "parent", parentClassification, "system", systemId)
						.chain(() -> findType(session, CLASSIFICATION, classification.name()));
			});
		});
	}

	/**
	 * What the constant's method of that name returns, as text; null when it has none.
	 */
	private static String describe(Enum<?> constant, String method)
	{
		try
		{
			Object value = constant.getClass().getMethod(method).invoke(constant);
			return value == null ? null : value.toString();
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}

	// ---- enterprises and systems ----

	public static Uni<IEnterprise<?, ?>> findEnterprise(Mutiny.Session session, String name)
	{
		return single(session, "No enterprise named " + name,
		              "SELECT enterpriseid, effectivefromdate FROM enterprise.enterprise WHERE enterprisename = :name", "name", name)
				.map(row -> new NamedRow(uuid(row[0]), name, time(row[1])));
	}

	public static Uni<IEnterprise<?, ?>> createEnterprise(Mutiny.Session session, String name)
	{
		return execute(session, "INSERT INTO enterprise.enterprise (enterpriseid, enterprisename) VALUES (:id, :name) ON CONFLICT (enterprisename) DO NOTHING",
		               "id", UUID.randomUUID(), "name", name)
				.chain(() -> findEnterprise(session, name));
	}

	public static Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, String name, UUID enterpriseId)
	{
		return single(session, "No system named " + name + " is registered with the enterprise",
		              "SELECT systemid, effectivefromdate FROM enterprise.systems WHERE enterpriseid = :enterprise AND systemname = :name",
		              "enterprise", enterpriseId, "name", name)
				.map(row -> new NamedRow(uuid(row[0]), name, time(row[1])));
	}

	public static Uni<ISystems<?, ?>> createSystem(Mutiny.Session session, UUID enterpriseId, String name, String description)
	{
		return execute(session, "INSERT INTO enterprise.systems (systemid, enterpriseid, systemname, systemdesc) VALUES (:id, :enterprise, :name, :description) "
		                        + "ON CONFLICT (enterpriseid, systemname) DO NOTHING",
		               "id", UUID.randomUUID(), "enterprise", enterpriseId, "name", name, "description", description == null ? name : description)
				.chain(() -> findSystem(session, name, enterpriseId));
	}

	public static Uni<UUID> findSystemToken(Mutiny.Session session, String name, UUID enterpriseId)
	{
		return single(session, "The system " + name + " has no identity token: it was never registered",
		              "SELECT systemtoken FROM enterprise.systems WHERE enterpriseid = :enterprise AND systemname = :name AND systemtoken IS NOT NULL",
		              "enterprise", enterpriseId, "name", name)
				.map(row -> uuid(row[0]));
	}

	public static Uni<UUID> registerSystem(Mutiny.Session session, UUID systemId)
	{
		return execute(session, "UPDATE enterprise.systems SET systemtoken = :token WHERE systemid = :id AND systemtoken IS NULL", "token", UUID.randomUUID(), "id", systemId)
				.chain(() -> single(session, "No system with id " + systemId, "SELECT systemtoken FROM enterprise.systems WHERE systemid = :id", "id", systemId))
				.map(row -> uuid(row[0]));
	}

	/**
	 * The system named for the REST client: of the configured enterprise.
	 */
	public static Uni<ISystems<?, ?>> restSystem(Mutiny.Session session, String systemName, String enterpriseName)
	{
		return findEnterprise(session, enterpriseName).chain(enterprise -> findSystem(session, systemName, enterprise.getId()));
	}

	// ---- rows ----

	/**
	 * Inserts a row of the kind with the id (the key when no row of the table has it, else a new
	 * one), with the extra columns and values given as column, value pairs.
	 */
	public static Uni<UUID> insert(Mutiny.Session session, Kind kind, UUID key, UUID systemId, Object... columns)
	{
		Uni<UUID> id = key == null ? Uni.createFrom().item(UUID.randomUUID())
		                           : rows(session, "SELECT 1 FROM " + kind.table() + " WHERE " + kind.id() + " = :id", "id", key)
				                           .map(found -> found.isEmpty() ? key : UUID.randomUUID());
		return id.chain(newId -> {
			StringBuilder names = new StringBuilder(kind.id() + ", systemid");
			StringBuilder values = new StringBuilder(":id, :system");
			List<Object> parameters = new ArrayList<>(Arrays.asList("id", newId, "system", systemId));
			for (int i = 0; i < columns.length; i += 2)
			{
				names.append(", ").append(columns[i]);
				values.append(", :c").append(i);
				parameters.add("c" + i);
				parameters.add(columns[i + 1]);
			}
			return execute(session, "INSERT INTO " + kind.table() + " (" + names + ") VALUES (" + values + ")", parameters.toArray()).replaceWith(newId);
		});
	}

	/**
	 * The row's effective dates (and the extra columns after them); fails when there is no row.
	 */
	public static Uni<Object[]> load(Mutiny.Session session, Kind kind, UUID id, String extraColumns)
	{
		if (id == null)
		{
			return Uni.createFrom().failure(new NoResultException("No " + kind.table() + " without an id"));
		}
		return single(session, "No " + kind.table() + " with id " + id,
		              "SELECT effectivefromdate, effectivetodate" + (extraColumns == null ? "" : ", " + extraColumns) + " FROM " + kind.table() + " WHERE " + kind.id() + " = :id",
		              "id", id);
	}

	// ---- relationships ----

	/**
	 * A relationship row as read: its id, the row on each side, the classification and the value.
	 */
	public record Link(UUID id, UUID a, UUID b, UUID classification, String value, OffsetDateTime from)
	{
	}

	/**
	 * The rows in force, oldest first, from a (when not null) to b (when not null), with the
	 * classification (when the table has one and it is not null) and the value (when not null).
	 */
	public static Uni<List<Link>> links(Mutiny.Session session, Rel rel, UUID a, UUID b, UUID classification, String value)
	{
		StringBuilder sql = new StringBuilder("SELECT " + rel.table().substring(rel.table().indexOf('.') + 1) + "id, " + rel.a() + ", " + rel.b() + ", "
		                                      + (rel.classified() ? "classificationid" : "NULL") + ", " + rel.value() + ", effectivefromdate FROM " + rel.table()
		                                      + " WHERE effectivetodate IS NULL");
		List<Object> parameters = new ArrayList<>();
		condition(sql, parameters, rel.a(), a);
		condition(sql, parameters, rel.b(), b);
		if (rel.classified())
		{
			condition(sql, parameters, "classificationid", classification);
		}
		condition(sql, parameters, rel.value(), value);
		sql.append(" ORDER BY warehousecreatedtimestamp, effectivefromdate");
		return rows(session, sql.toString(), parameters.toArray())
				.map(list -> list.stream().map(row -> new Link(uuid(row[0]), uuid(row[1]), uuid(row[2]), uuid(row[3]), (String) row[4], time(row[5]))).toList());
	}

	private static void condition(StringBuilder sql, List<Object> parameters, String column, Object value)
	{
		if (value != null)
		{
			sql.append(" AND ").append(column).append(" = :").append(column);
			parameters.add(column);
			parameters.add(value);
		}
	}

	public static Uni<Link> link(Mutiny.Session session, Rel rel, UUID a, UUID b, UUID classification, String value, UUID systemId)
	{
		UUID id = UUID.randomUUID();
		return execute(session, "INSERT INTO " + rel.table() + " (" + rel.table().substring(rel.table().indexOf('.') + 1) + "id, " + rel.a() + ", " + rel.b() + ", "
		                        + (rel.classified() ? "classificationid, " : "") + rel.value() + ", systemid) VALUES (:id, :a, :b, "
		                        + (rel.classified() ? ":classification, " : "") + ":value, :system)",
		               rel.classified() ? new Object[]{"id", id, "a", a, "b", b, "classification", classification, "value", value == null ? "" : value, "system", systemId}
		                                : new Object[]{"id", id, "a", a, "b", b, "value", value == null ? "" : value, "system", systemId})
				.replaceWith(new Link(id, a, b, classification, value == null ? "" : value, OffsetDateTime.now()));
	}

	public static Uni<Link> setValue(Mutiny.Session session, Rel rel, Link link, String value)
	{
		return execute(session, "UPDATE " + rel.table() + " SET " + rel.value() + " = :value WHERE " + rel.table().substring(rel.table().indexOf('.') + 1) + "id = :id",
		               "value", value == null ? "" : value, "id", link.id())
				.replaceWith(new Link(link.id(), link.a(), link.b(), link.classification(), value == null ? "" : value, link.from()));
	}

	/**
	 * Ends the row: it is no longer in force.
	 */
	public static Uni<Integer> expire(Mutiny.Session session, Rel rel, Link link)
	{
		return execute(session, "UPDATE " + rel.table() + " SET effectivetodate = now() WHERE " + rel.table().substring(rel.table().indexOf('.') + 1) + "id = :id", "id", link.id());
	}

	/**
	 * Sets the value of the first row in force from a to b (with the classification, and only the
	 * row whose value is searchValue when that is not null), adding a row when there is none.
	 */
	public static Uni<Link> setLink(Mutiny.Session session, Rel rel, UUID a, UUID b, UUID classification, String searchValue, String value, UUID systemId)
	{
		return links(session, rel, a, b, classification, searchValue)
				.chain(found -> found.isEmpty() ? link(session, rel, a, b, classification, value, systemId) : setValue(session, rel, found.getFirst(), value));
	}

	/**
	 * The rows in force from a, newest last, with their b side's type name (the classification
	 * for classified tables, else the b row's name in the type table), as name and value.
	 */
	public static Uni<List<String[]>> namedValues(Mutiny.Session session, Rel rel, TypeTable names, UUID a)
	{
		String join = rel.classified() ? "x.classificationid" : "x." + rel.b();
		return rows(session, "SELECT t." + names.name() + ", x." + rel.value() + " FROM " + rel.table() + " x JOIN " + names.table() + " t ON t." + names.id() + " = " + join
		                     + " WHERE x." + rel.a() + " = :a AND x.effectivetodate IS NULL ORDER BY x.warehousecreatedtimestamp", "a", a)
				.map(list -> list.stream().map(row -> new String[]{(String) row[0], (String) row[1]}).toList());
	}

	public static <T> Function<List<T>, T> first()
	{
		return list -> list.isEmpty() ? null : list.getFirst();
	}
}
