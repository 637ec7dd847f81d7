/*
 * Adds the messaging server package to the modules the Guice classpath scan includes, returning a
 * new set on each call.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.guicedee.client.services.config.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class MessagingPackagesScanInclude implements IGuiceScanModuleInclusions<MessagingPackagesScanInclude>
{
	@NotNull
	@Override
	public Set<String> includeModules()
	{
		Set<String> out = new HashSet<>();
		out.add("za.co.pelbeto.messaging.server");
		return out;
	}
}
