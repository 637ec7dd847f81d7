/*
 * Stand-in for the injection framework's client API (not served by any registry here): changes the scanning
 * settings before the start.
 */
package com.guicedee.client.services.lifecycle;

import com.guicedee.client.services.IGuiceConfig;

public interface IGuiceConfigurator<J extends IGuiceConfigurator<J>>
{
	IGuiceConfig<?> configure(IGuiceConfig<?> config);
}
