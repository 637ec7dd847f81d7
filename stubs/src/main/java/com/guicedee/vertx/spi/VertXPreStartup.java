/*
 * Stand-in for the injection framework's Vert.x API (not served by any registry here): holds the process's one
 * Vert.x instance, made when first asked for. Its event bus passes local bodies as they are.
 */
package com.guicedee.vertx.spi;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

public class VertXPreStartup
{
	private static final String LOCAL_CODEC = "local";
	private static Vertx vertx;

	public static synchronized Vertx getVertx()
	{
		if (vertx == null)
		{
			vertx = Vertx.vertx();
			vertx.eventBus()
			     .registerCodec(new LocalCodec())
			     .codecSelector(body -> LOCAL_CODEC);
		}
		return vertx;
	}

	private static class LocalCodec implements MessageCodec<Object, Object>
	{
		@Override
		public void encodeToWire(Buffer buffer, Object o)
		{
			throw new UnsupportedOperationException("The event bus is local");
		}

		@Override
		public Object decodeFromWire(int pos, Buffer buffer)
		{
			throw new UnsupportedOperationException("The event bus is local");
		}

		@Override
		public Object transform(Object o)
		{
			return o;
		}

		@Override
		public String name()
		{
			return LOCAL_CODEC;
		}

		@Override
		public byte systemCodecID()
		{
			return -1;
		}
	}
}
