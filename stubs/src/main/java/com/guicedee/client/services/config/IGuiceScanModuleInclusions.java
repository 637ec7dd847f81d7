/*
 * Stand-in for the injection framework's client API (not served by any registry here): names the packages that
 * the start scans for event consumers and publishers.
 */
package com.guicedee.client.services.config;

import java.util.Set;

public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>>
{
	Set<String> includeModules();
}
