/*
 * Stand-in for the injection framework's Vert.x API (not served by any registry here): sends its type of body
 * to one event-bus address. The bus is local, so the body goes as the object it is.
 */
package com.guicedee.vertx;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

public class VertxEventPublisher<T>
{
	private final Vertx vertx;
	private final String address;

	public VertxEventPublisher(Vertx vertx, String address)
	{
		this.vertx = vertx;
		this.address = address;
	}

	/**
	 * To one consumer of the address; nothing happens when none is registered.
	 */
	public void send(T body)
	{
		vertx.eventBus().send(address, body);
	}

	/**
	 * To every consumer of the address.
	 */
	public void publish(T body)
	{
		vertx.eventBus().publish(address, body);
	}

	/**
	 * To one consumer, completing with the body of its reply, or failing with its failure.
	 */
	public Future<Object> request(T body)
	{
		return vertx.eventBus().request(address, body).map(Message::body);
	}
}
