/*
 * Supplies a helper that builds per-COM-port send queue names with the port number zero-padded;
 * the Guice module itself binds nothing.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import java.text.NumberFormat;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class GraderMessagingModule extends AbstractModule implements IGuiceModule<GraderMessagingModule>
{
	static NumberFormat nf;

	static
	{
		nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(0);
		// The later maximum of zero wins, so ports format as whole numbers padded to three digits:
		// port 7 gives zzCOM/SendMessageQueue007.
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);
	}

	public static String getComPortSendingQueueName(Integer comPort)
	{
		return "zzCOM/SendMessageQueue" + nf.format(comPort);
	}

	@Override
	protected void configure()
	{
	}
}
