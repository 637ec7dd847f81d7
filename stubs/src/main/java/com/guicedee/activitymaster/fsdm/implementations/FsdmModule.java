/*
 * Stand-in for the data-model framework (not served by any registry here): binds its services
 * (under the raw interface and the wildcard key that callers inject) and the Mutiny.SessionFactory
 * it works with, set up in code (no persistence unit) on the process's Vert.x. The connection
 * comes from the settings FSDM_URL, FSDM_USER, FSDM_PASSWORD and FSDM_POOL_SIZE (system property
 * or environment variable), by default the local database fsdm as user postgres.
 */
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.client.Environment;
import com.guicedee.client.services.lifecycle.IGuiceModule;
import com.guicedee.vertx.spi.VertXPreStartup;
import org.hibernate.cfg.Configuration;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;
import org.hibernate.reactive.vertx.VertxInstance;

public class FsdmModule extends AbstractModule implements IGuiceModule<FsdmModule>
{
	@Override
	protected void configure()
	{
		service(IEnterpriseService.class, new TypeLiteral<IEnterpriseService<?>>() {}, FsdmServices.EnterpriseService.class);
		service(ISystemsService.class, new TypeLiteral<ISystemsService<?>>() {}, FsdmServices.SystemsService.class);
		service(IClassificationService.class, new TypeLiteral<IClassificationService<?>>() {}, FsdmServices.ClassificationService.class);
		service(IInvolvedPartyService.class, new TypeLiteral<IInvolvedPartyService<?>>() {}, FsdmServices.InvolvedPartyService.class);
		service(IResourceItemService.class, new TypeLiteral<IResourceItemService<?>>() {}, FsdmServices.ResourceItemService.class);
		service(IArrangementsService.class, new TypeLiteral<IArrangementsService<?>>() {}, FsdmServices.ArrangementsService.class);
		service(IEventService.class, new TypeLiteral<IEventService<?>>() {}, FsdmServices.EventService.class);
		service(IProductService.class, new TypeLiteral<IProductService<?>>() {}, FsdmServices.ProductService.class);
		service(IRulesService.class, new TypeLiteral<IRulesService<?>>() {}, FsdmServices.RulesService.class);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <T> void service(Class<T> type, TypeLiteral<? extends T> wildcard, Class<? extends T> implementation)
	{
		bind((Class) type).to(implementation);
		bind((TypeLiteral) wildcard).to(implementation);
	}

	@Provides
	@Singleton
	Mutiny.SessionFactory sessionFactory()
	{
		Configuration configuration = new Configuration();
		configuration.setProperty("jakarta.persistence.jdbc.url", Environment.getSystemPropertyOrEnvironment("FSDM_URL", "jdbc:postgresql://localhost:5432/fsdm"));
		configuration.setProperty("jakarta.persistence.jdbc.user", Environment.getSystemPropertyOrEnvironment("FSDM_USER", "postgres"));
		configuration.setProperty("jakarta.persistence.jdbc.password", Environment.getSystemPropertyOrEnvironment("FSDM_PASSWORD", "CHANGE_ME"));
		configuration.setProperty("hibernate.connection.pool_size", Environment.getSystemPropertyOrEnvironment("FSDM_POOL_SIZE", "20"));
		var registry = new ReactiveServiceRegistryBuilder().applySettings(configuration.getProperties())
		                                                   .addService(VertxInstance.class, (VertxInstance) VertXPreStartup::getVertx)
		                                                   .build();
		return configuration.buildSessionFactory(registry).unwrap(Mutiny.SessionFactory.class);
	}
}
