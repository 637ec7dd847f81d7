/*
 * Stand-in for the injection framework's client API (not served by any registry here): a hook that the start
 * runs last, in sortOrder. Its results are Vert.x Futures or Mutiny Unis; the start waits for each.
 */
package com.guicedee.client.services.lifecycle;

import java.util.List;

public interface IGuicePostStartup<J extends IGuicePostStartup<J>>
{
	List<?> postLoad();

	default Integer sortOrder()
	{
		return 100;
	}
}
