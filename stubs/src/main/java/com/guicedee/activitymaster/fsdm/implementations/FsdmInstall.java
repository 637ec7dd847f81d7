/*
 * Stand-in for the data-model framework (not served by any registry here): its install at start,
 * first of the post-startups. It applies fsdm/schema.sql and then the application's schema.sql
 * (when the class path has one), makes the configured enterprise when missing, registers each
 * IMasterSystem whose system is missing (then its defaults) and runs its postStartup, and runs each
 * ISystemUpdate in @SortedUpdate order, once per database: a done update is recorded in
 * enterprise.systemupdate and runs again only when it is forced. Each step has its own transaction
 * and holds an advisory lock, so that programs starting together on one database take turns. A
 * step that fails is logged and not recorded, and the start goes on.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.IMasterSystem;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

@Log4j2
public class FsdmInstall implements IGuicePostStartup<FsdmInstall>
{
	private static final long LOCK = 0x4653444d494e5354L;

	@Inject
	private Mutiny.SessionFactory sessionFactory;

	@Override
	public List<?> postLoad()
	{
		return List.of(install(ActivityMasterConfiguration.applicationEnterpriseName));
	}

	@Override
	public Integer sortOrder()
	{
		return Integer.MIN_VALUE;
	}

	/**
	 * The install into the named enterprise (at start, the configured one); false when none is named.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Uni<Boolean> install(String enterpriseName)
	{
		List<IMasterSystem<?>> masters = new ArrayList<>((java.util.Set) IGuiceContext.loaderToSet(ServiceLoader.load(IMasterSystem.class)));
		masters.sort(Comparator.comparing(master -> master.sortOrder() == null ? 0 : master.sortOrder()));
		List<ISystemUpdate> updates = new ArrayList<>(IGuiceContext.loaderToSet(ServiceLoader.load(ISystemUpdate.class)));
		updates.sort(Comparator.comparingInt(update -> sorted(update).sortOrder()));

		Uni<IEnterprise<?, ?>> start = step(session -> Warehouse.execute(session, "SET LOCAL client_min_messages = warning")
				.chain(() -> script(session, "fsdm/schema.sql"))
				.chain(() -> script(session, "schema.sql"))
				.chain(() -> enterpriseName == null ? Uni.createFrom().<IEnterprise<?, ?>>nullItem() : Warehouse.createEnterprise(session, enterpriseName)));
		return start.chain(enterprise -> {
			if (enterprise == null)
			{
				log.warn("No enterprise is configured: the systems and updates are not installed");
				return Uni.createFrom().item(false);
			}
			Uni<Void> chain = Uni.createFrom().voidItem();
			for (IMasterSystem<?> master : masters)
			{
				chain = chain.chain(() -> safely(master.getSystemName(), step(session -> install(session, enterprise, master))));
			}
			for (ISystemUpdate update : updates)
			{
				chain = chain.chain(() -> safely(update.getClass().getSimpleName(), step(session -> run(session, enterprise, update))));
			}
			return chain.replaceWith(true);
		});
	}

	private Uni<Void> install(Mutiny.Session session, IEnterprise<?, ?> enterprise, IMasterSystem<?> master)
	{
		return Warehouse.findSystem(session, master.getSystemName(), enterprise.getId())
		                .map(found -> true)
		                .onFailure(NoResultException.class).recoverWithItem(false)
		                .chain(registered -> registered ? Uni.createFrom().voidItem()
		                                                : master.registerSystem(session, enterprise)
		                                                        .invoke(() -> log.info("Registered the system {} with {}", master.getSystemName(), enterprise.getName()))
		                                                        .chain(() -> master.createDefaults(session, enterprise)))
		                .chain(() -> master.postStartup(session, enterprise));
	}

	private Uni<Void> run(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystemUpdate update)
	{
		String name = update.getClass().getName();
		SortedUpdate order = sorted(update);
		return Warehouse.rows(session, "SELECT 1 FROM enterprise.systemupdate WHERE enterpriseid = :enterprise AND updatename = :name", "enterprise", enterprise.getId(), "name", name)
		                .chain(done -> {
			                if (!done.isEmpty() && !order.force())
			                {
				                log.debug("Update {} ran before", name);
				                return Uni.createFrom().voidItem();
			                }
			                log.info("Running update {} (order {}, {} tasks)", name, order.sortOrder(), order.taskCount());
			                return update.update(session, enterprise).chain(success -> {
				                if (!Boolean.TRUE.equals(success))
				                {
					                log.warn("Update {} did not succeed; it runs again at the next start", name);
					                return Uni.createFrom().voidItem();
				                }
				                return Warehouse.execute(session, "INSERT INTO enterprise.systemupdate (enterpriseid, updatename) VALUES (:enterprise, :name) "
				                                                  + "ON CONFLICT (enterpriseid, updatename) DO UPDATE SET warehousecreatedtimestamp = now()",
				                                         "enterprise", enterprise.getId(), "name", name)
				                                .invoke(() -> log.info("Update {} done", name))
				                                .replaceWithVoid();
			                });
		                });
	}

	private static SortedUpdate sorted(ISystemUpdate update)
	{
		SortedUpdate order = update.getClass().getAnnotation(SortedUpdate.class);
		if (order == null)
		{
			throw new IllegalStateException(update.getClass().getName() + " has no @SortedUpdate");
		}
		return order;
	}

	/**
	 * One transaction that first takes the install lock.
	 */
	private <T> Uni<T> step(Function<Mutiny.Session, Uni<T>> work)
	{
		return sessionFactory.withTransaction(session -> Warehouse.rows(session, "SELECT count(*) FROM (SELECT pg_advisory_xact_lock(:lock)) l", "lock", LOCK)
		                                                          .chain(() -> work.apply(session)));
	}

	private static Uni<Void> safely(String name, Uni<?> step)
	{
		return step.onFailure().invoke(error -> log.error("Installing {} failed", name, error))
		           .onFailure().recoverWithNull()
		           .replaceWithVoid();
	}

	/**
	 * Runs the statements of the class-path script (none when there is no such resource).
	 */
	private static Uni<Void> script(Mutiny.Session session, String resource)
	{
		String text;
		try (InputStream in = FsdmInstall.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
			{
				return Uni.createFrom().voidItem();
			}
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return Uni.createFrom().failure(e);
		}
		List<String> statements = Arrays.stream(text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)"))
		                                .map(String::strip)
		                                .filter(statement -> !statement.isEmpty())
		                                .toList();
		Uni<Void> chain = Uni.createFrom().voidItem();
		for (String statement : statements)
		{
			chain = chain.chain(() -> Warehouse.execute(session, statement).replaceWithVoid());
		}
		return chain.invoke(() -> log.debug("Applied {} ({} statements)", resource, statements.size()));
	}
}
