/*
 * Stand-in for the injection framework's client API (not served by any registry here): a hook that the start
 * runs before Vert.x and the event consumers, in sortOrder.
 */
package com.guicedee.client.services.lifecycle;

import io.vertx.core.Future;

import java.util.List;

public interface IGuicePreStartup<J extends IGuicePreStartup<J>>
{
	List<Future<Boolean>> onStartup();

	default Integer sortOrder()
	{
		return 100;
	}
}
