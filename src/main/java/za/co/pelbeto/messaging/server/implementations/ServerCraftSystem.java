/*
 * Registers the messaging server system with an enterprise during startup and contributes nothing
 * at the defaults or post-startup stages. registerSystem first creates the system record through
 * the injected systems service, then looks it up again through getSystem and registers it, logging
 * each step.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.administration.MasterDefaultSystem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IMasterSystem;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

@Log4j2
public class ServerCraftSystem extends MasterDefaultSystem<ServerCraftSystem>
		implements IMasterSystem<ServerCraftSystem>
{
	/**
	 * getSystemName returns this value, so the create call and the later lookup both use it.
	 */
	public static final String GraderCraftSystemName = "MessagingServerCraftSystem";

	/**
	 * Field-injected, so it is null until Guice injects the instance; registerSystem depends on
	 * it.
	 */
	@Inject
	private ISystemsService<?> systemsService;

	@Override
	public Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🚀 Registering MessagingServerCraftSystem System for enterprise: '{}'",
		         enterprise.getName());
		log.debug("📋 Creating MessagingServerCraftSystem System with session: {}", session.hashCode());

		// call waits for the lookup-and-register chain to finish but passes the created system on
		// as the result, and a failure in that chain fails the whole Uni. The failure handler only
		// logs, so the error still reaches the caller.
		return systemsService.create(session, enterprise, getSystemName(), getSystemDescription(), new UUID[] {})
		                     .invoke(system -> log.debug("✅ Created MessagingServerCraftSystem System: '{}' with session: {}",
		                                                 system.getName(), session.hashCode()))
		                     .call(() -> getSystem(session, enterprise)
				                     .chain(sys -> systemsService.registerNewSystem(session, enterprise, sys))
				                     .invoke(() -> log.debug("✅ Registered system: {}", getSystemName()))
				                     .replaceWithVoid()
		                     )
		                     .onItem()
		                     .invoke(s -> log.info("🎉 Successfully registered MessagingServerCraftSystem System for " +
		                                           "enterprise: '{}'",
		                                           enterprise.getName()))
		                     .onFailure()
		                     .invoke(error -> log.error("❌ Failed to create/register MessagingServerCraftSystem " +
		                                                "System: '{}' with session {}: {}",
		                                                getSystemName(), session.hashCode(), error.getMessage(), error));
	}

	@Override
	public Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		// Completes at once with no item, as postStartup does, so these stages do no work for this
		// system.
		return Uni.createFrom()
		          .voidItem();
	}

	@Override
	public Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		return Uni.createFrom()
		          .voidItem();
	}

	@Override
	public int totalTasks()
	{
		// Reports no tasks, matching the empty defaults and post-startup stages.
		return 0;
	}

	@Override
	public Integer sortOrder()
	{
		return 555;
	}

	@Override
	public String getSystemName()
	{
		return GraderCraftSystemName;
	}

	@Override
	public String getSystemDescription()
	{
		return "This system handles the messaging to and from for the Graders";
	}
}
