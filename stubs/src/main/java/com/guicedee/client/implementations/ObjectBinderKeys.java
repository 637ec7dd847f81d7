/*
 * Stand-in for the injection framework's client API (not served by any registry here): the keys of the objects
 * that the start binds.
 */
package com.guicedee.client.implementations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

public class ObjectBinderKeys
{
	/**
	 * The process-wide Jackson mapper (java.time support, unknown properties ignored).
	 */
	public static final Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class, Names.named("Default"));
}
