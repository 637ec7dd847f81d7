/*
 * Stand-in for the injection framework's runtime (not served by any registry here). inject() starts
 * the program once: it scans the packages that the IGuiceScanModuleInclusions providers name,
 * builds one injector from every IGuiceModule provider (with a publisher bound for each @Named
 * VertxEventPublisher injection point of the scanned classes), runs the IGuicePreStartup hooks,
 * makes Vert.x, registers every @VertxEventDefinition method as the consumer of its address, and
 * runs the IGuicePostStartup hooks. Vert.x keeps the process up until it is stopped.
 */
package com.guicedee.guicedinjection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.client.services.config.IGuiceScanModuleInclusions;
import com.guicedee.client.services.lifecycle.IGuiceModule;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import com.guicedee.client.services.lifecycle.IGuicePreStartup;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;
import com.guicedee.vertx.spi.VertXPreStartup;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import lombok.extern.log4j.Log4j2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

/**
 * Hands out one injector for the process: inject() reads the volatile field without a lock and
 * takes the synchronized build only while it is still null, and because start() stores the
 * injector before any hook runs, hooks and consumers get it at once, while a call made inside
 * Guice.createInjector itself reaches the starting flag and throws. The one scan result feeds both
 * the publisher bindings and the consumer registration, and each hook is made by the injector, so
 * its own fields are injected.
 */
@Log4j2
public class GuiceContext implements IGuiceContext
{
	private static final GuiceContext INSTANCE = new GuiceContext();
	private static ObjectMapper mapper;

	private volatile Injector injector;
	private ScanResult scanResult;
	private boolean starting;

	public static GuiceContext instance()
	{
		return INSTANCE;
	}

	/**
	 * The process-wide Jackson mapper (java.time support, unknown properties ignored), made on
	 * first use so that it is there before the program starts; the start binds this same one.
	 */
	public static synchronized ObjectMapper defaultObjectMapper()
	{
		if (mapper == null)
		{
			mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			                           .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			                           .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			                           .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		}
		return mapper;
	}

	/**
	 * Once built, the injector is handed out at once, also to consumers that run while the start's
	 * hooks still run; only the build itself is waited for.
	 */
	@Override
	public Injector inject()
	{
		Injector built = injector;
		return built != null ? built : build();
	}

	private synchronized Injector build()
	{
		if (injector == null)
		{
			if (starting)
			{
				throw new IllegalStateException("The injector is asked for while it is being built");
			}
			starting = true;
			start();
		}
		return injector;
	}

	@Override
	public synchronized ScanResult getScanResult()
	{
		if (scanResult == null)
		{
			scanResult = scan();
		}
		return scanResult;
	}

	private void start()
	{
		ScanResult scan = getScanResult();
		List<Module> modules = new ArrayList<>();
		modules.add(new StartModule(scan));
		for (IGuiceModule<?> module : ServiceLoader.load(IGuiceModule.class))
		{
			modules.add((Module) module);
		}
		injector = Guice.createInjector(modules);
		log.info("Injector built from {} modules", modules.size());

		for (IGuicePreStartup<?> hook : sorted(IGuicePreStartup.class, IGuicePreStartup::sortOrder))
		{
			log.debug("Pre-startup {}", hook.getClass().getName());
			await(hook.onStartup());
		}

		Vertx vertx = VertXPreStartup.getVertx();
		int consumers = registerConsumers(vertx, scan);
		log.info("Registered {} event-bus consumers", consumers);

		for (IGuicePostStartup<?> hook : sorted(IGuicePostStartup.class, IGuicePostStartup::sortOrder))
		{
			log.debug("Post-startup {}", hook.getClass().getName());
			await(hook.postLoad());
		}
		log.info("Started");
	}

	private static Set<String> scanPackages()
	{
		Set<String> packages = new TreeSet<>();
		for (IGuiceScanModuleInclusions<?> inclusion : ServiceLoader.load(IGuiceScanModuleInclusions.class))
		{
			packages.addAll(inclusion.includeModules());
		}
		return packages;
	}

	private static ScanResult scan()
	{
		Set<String> packages = scanPackages();
		log.info("Starting: scanning {}", packages);
		return new ClassGraph().enableAllInfo()
		                       .ignoreClassVisibility()
		                       .ignoreFieldVisibility()
		                       .ignoreMethodVisibility()
		                       .acceptPackages(packages.toArray(String[]::new))
		                       .scan();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <T> List<T> sorted(Class<T> type, java.util.function.Function<T, Integer> order)
	{
		List<T> hooks = new ArrayList<>();
		for (ServiceLoader.Provider provider : ServiceLoader.load(type).stream().toList())
		{
			hooks.add((T) injector.getInstance(provider.type()));
		}
		hooks.sort(Comparator.comparing(order));
		return hooks;
	}

	private static void await(List<?> results)
	{
		for (Object result : results)
		{
			if (result instanceof Future<?> future)
			{
				future.toCompletionStage().toCompletableFuture().join();
			}
			else if (result instanceof Uni<?> uni)
			{
				uni.await().atMost(Duration.ofMinutes(10));
			}
		}
	}

	private int registerConsumers(Vertx vertx, ScanResult scan)
	{
		int count = 0;
		for (ClassInfo classInfo : scan.getClassesWithMethodAnnotation(VertxEventDefinition.class))
		{
			if (classInfo.isAbstract() || classInfo.isInterface())
			{
				continue;
			}
			Class<?> type = classInfo.loadClass();
			Object listener = null;
			for (Method method : type.getMethods())
			{
				VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
				if (definition == null)
				{
					continue;
				}
				if (listener == null)
				{
					listener = injector.getInstance(type);
				}
				Object target = listener;
				boolean worker = definition.options().worker();
				vertx.eventBus().<Object>consumer(definition.value(), message -> {
					if (worker)
					{
						vertx.executeBlocking(() -> handle(target, method, message), false);
					}
					else
					{
						handle(target, method, message);
					}
				});
				log.debug("Consumer {} -> {}.{}", definition.value(), type.getSimpleName(), method.getName());
				count++;
			}
		}
		return count;
	}

	private static Object handle(Object target, Method method, Message<Object> message)
	{
		try
		{
			Object result = method.invoke(target, message);
			if (result instanceof Uni<?> uni)
			{
				uni.subscribe().with(_ -> {}, error -> log.error("{} failed", message.address(), error));
			}
		}
		catch (InvocationTargetException | IllegalAccessException | RuntimeException e)
		{
			Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
			log.error("{} failed", message.address(), cause);
			message.fail(500, message.address() + " - " + cause.getMessage());
		}
		return null;
	}

	/**
	 * What the start binds itself: Vert.x, the default object mapper, and a publisher for each
	 * named publisher field of the scanned classes.
	 */
	private static class StartModule extends AbstractModule
	{
		private final ScanResult scan;

		StartModule(ScanResult scan)
		{
			this.scan = scan;
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		protected void configure()
		{
			bind(Vertx.class).toProvider(VertXPreStartup::getVertx);
			bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(defaultObjectMapper());

			Map<Key<?>, String> publishers = new LinkedHashMap<>();
			for (ClassInfo classInfo : scan.getAllClasses())
			{
				if (classInfo.getFieldInfo().stream().noneMatch(f -> f.getTypeDescriptor().toString().startsWith(VertxEventPublisher.class.getName())))
				{
					continue;
				}
				for (Field field : classInfo.loadClass().getDeclaredFields())
				{
					Named named = field.getAnnotation(Named.class);
					if (named != null && field.getType() == VertxEventPublisher.class)
					{
						publishers.put(Key.get(TypeLiteral.get(field.getGenericType()), Names.named(named.value())), named.value());
					}
				}
			}
			publishers.forEach((key, address) ->
					bind((Key) key).toProvider(() -> new VertxEventPublisher<>(VertXPreStartup.getVertx(), address)));
		}
	}
}
