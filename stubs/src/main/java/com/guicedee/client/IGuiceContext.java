/*
 * Stand-in for the injection framework's client API (not served by any registry here): the injection context
 * that the project's classes reach statically.
 */
package com.guicedee.client;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;
import io.github.classgraph.ScanResult;

import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

public interface IGuiceContext
{
	Injector inject();

	ScanResult getScanResult();

	static IGuiceContext instance()
	{
		return GuiceContext.instance();
	}

	static <T> T get(Class<T> type)
	{
		return instance().inject().getInstance(type);
	}

	static <T> T get(Key<T> key)
	{
		return instance().inject().getInstance(key);
	}

	/**
	 * Each provider that the loader finds, made by the injector so that its members are injected.
	 */
	@SuppressWarnings("unchecked")
	static <T> Set<T> loaderToSet(ServiceLoader<T> loader)
	{
		Set<T> out = new LinkedHashSet<>();
		for (ServiceLoader.Provider<T> provider : loader.stream().toList())
		{
			out.add((T) get(provider.type()));
		}
		return out;
	}
}
