/*
 * Stand-in for the serial framework's client (not served by any registry here): a COM port as the
 * client keeps it. One shared connection per port number, each with its own timed sender, kept while
 * its port is closed; PORT_CONNECTIONS holds those whose port is open. A frame received goes to the
 * read callback, then to the sender for the frame in flight.
 * Status changes also go to every IComPortStatusChanged class of the scanned packages. The id is
 * that of the connection's record (ICerialMasterService).
 */
package com.guicedee.activitymaster.cerialmaster.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged;
import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import io.github.classgraph.ClassInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Getter
@Setter
@Accessors(chain = true)
public class ComPortConnection<J extends ComPortConnection<J>> extends CerialPortConnection<J>
{
	private static final Logger logger = LogManager.getLogger(ComPortConnection.class);

	/**
	 * The shared connection of each port number that was asked for.
	 */
	private static final Map<Integer, ComPortConnection<?>> CONNECTIONS = new ConcurrentHashMap<>();

	/**
	 * The shared connections whose port is open. A port leaves it when it is disconnected, through
	 * any connection that shares its serial port, and comes back when it is opened again.
	 */
	public static final Map<Integer, ComPortConnection<?>> PORT_CONNECTIONS = new ConcurrentHashMap<>();

	private UUID id;

	@JsonIgnore
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private TimedComPortSender timedSender;

	/**
	 * The port's shared connection, made with this type when there is none yet (a connection without
	 * a type takes it).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static ComPortConnection<?> getOrCreate(Integer comPort, ComPortType comPortType)
	{
		ComPortConnection<?> connection = CONNECTIONS.computeIfAbsent(comPort, port -> (ComPortConnection<?>) new ComPortConnection().setComPort(port));
		if (connection.getComPortType() == null)
		{
			connection.setComPortType(comPortType);
		}
		return connection;
	}

	/**
	 * The timed sender of the port's shared connection, made with the default timings (2 retries,
	 * 3000 ms delay, 5000 ms timeout) when it has none yet.
	 */
	public static TimedComPortSender getTimedSender(Integer comPort)
	{
		ComPortConnection<?> connection = getOrCreate(comPort, null);
		synchronized (connection)
		{
			if (connection.timedSender == null)
			{
				connection.timedSender = new TimedComPortSender(connection, defaultConfig());
			}
			return connection.timedSender;
		}
	}

	/**
	 * Puts the port's shared connection in PORT_CONNECTIONS while its port is open, and takes it
	 * out while it is closed.
	 */
	public static void portOpenedOrClosed(Integer comPort)
	{
		ComPortConnection<?> connection = comPort == null ? null : CONNECTIONS.get(comPort);
		if (connection == null)
		{
			return;
		}
		if (connection.getConnectionPort() != null && connection.getConnectionPort().isOpen())
		{
			PORT_CONNECTIONS.put(comPort, connection);
		}
		else
		{
			PORT_CONNECTIONS.remove(comPort);
		}
	}

	static Config defaultConfig()
	{
		return new Config(2, 3000L, 5000L);
	}

	@Override
	public void onMessage(byte[] message)
	{
		super.onMessage(message);
		TimedComPortSender sender = timedSender;
		if (sender != null)
		{
			sender.onResponse(new String(message, StandardCharsets.UTF_8).trim());
		}
	}

	@Override
	protected void onStatusChanged(ComPortStatus oldStatus, ComPortStatus newStatus)
	{
		super.onStatusChanged(oldStatus, newStatus);
		for (ClassInfo type : IGuiceContext.instance()
		                                   .getScanResult()
		                                   .getClassesImplementing(IComPortStatusChanged.class.getName()))
		{
			if (type.isAbstract() || type.isInterface())
			{
				continue;
			}
			try
			{
				((IComPortStatusChanged<?>) IGuiceContext.get(type.loadClass())).onComPortStatusChanged(this, oldStatus, newStatus);
			}
			catch (Throwable t)
			{
				logger.error("COM{} - status listener {} failed", getComPort(), type.getName(), t);
			}
		}
	}
}
