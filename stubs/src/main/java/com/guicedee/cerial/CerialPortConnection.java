/*
 * Stand-in for the serial framework (not served by any registry here): one COM port, opened through
 * jSerialComm on the device path that the setting cerial.port.N names for COM port N (default
 * "COMN"), so that a pseudo-terminal pair can play the device. Frames that the message listener cuts
 * from the input go to the read callback; status changes to the status callback; open, read and write
 * failures to the error callback. Every frame sent and received is logged to cerial/COMN.log, and a
 * previous day's log is moved to cerial/yyyy-MM-dd/ when the day's first frame is logged. Opening
 * and closing the port keeps the client's list of open ports (ComPortConnection.PORT_CONNECTIONS).
 */
package com.guicedee.cerial;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.FlowType;
import com.guicedee.cerial.implementations.DataSerialPortBytesListener;
import com.guicedee.client.Environment;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.TriConsumer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

@Getter
@Setter
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unchecked")
public class CerialPortConnection<J extends CerialPortConnection<J>>
{
	private static final Logger logger = LogManager.getLogger(CerialPortConnection.class);
	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
	                                                                                                        .daemon()
	                                                                                                        .name("cerial-monitor")
	                                                                                                        .factory());

	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private SerialPort connectionPort;
	@Setter(AccessLevel.NONE)
	private Integer comPort;
	private BaudRate baudRate = BaudRate.$9600;
	@Setter(AccessLevel.NONE)
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private ComPortStatus comPortStatus = ComPortStatus.Offline;
	private ComPortType comPortType;
	private int dataBits = 8;
	private int flowControl = SerialPort.FLOW_CONTROL_DISABLED;
	private int parity = SerialPort.NO_PARITY;
	private int stopBits = SerialPort.ONE_STOP_BIT;
	/**
	 * The longest frame the default message listener collects before it hands the frame on.
	 */
	private int bufferSize = 4096;
	/**
	 * The open port's output stream, null while closed.
	 */
	@JsonIgnore
	private OutputStream writer;
	@JsonIgnore
	private BiConsumer<CerialPortConnection<?>, ComPortStatus> comPortStatusUpdate;
	@JsonIgnore
	private BiConsumer<byte[], CerialPortConnection<?>> comPortRead;
	@JsonIgnore
	private TriConsumer<Throwable, CerialPortConnection<?>, ComPortStatus> comPortError;
	@JsonIgnore
	private Monitor monitor = new Monitor();
	@JsonIgnore
	private LocalDateTime lastMessageTime;
	/**
	 * The file that frames are logged to, cerial/COMN.log unless set.
	 */
	@JsonIgnore
	private Path log;
	@Setter(AccessLevel.NONE)
	private FlowType flow;
	/**
	 * Seconds without a frame after which an open port reports Silent; 0 never does.
	 */
	private int idleTimerSeconds;
	/**
	 * True while the port is open through connect().
	 */
	@JsonIgnore
	private boolean run;
	/**
	 * Cuts frames from the input; connect() makes one on the end-of-message characters when none is set.
	 */
	@JsonIgnore
	private DataSerialPortBytesListener serialPortMessageListener;
	private long reconnectTimerId;
	private int reconnectAttempts;
	private int initialReconnectDelaySeconds = 1;
	private int maxReconnectDelaySeconds = 60;
	private char[] endOfMessage = {'#', '\n', '\r'};

	public CerialPortConnection()
	{
	}

	public CerialPortConnection(int comPort, BaudRate baudRate, int idleTimerSeconds)
	{
		setComPort(comPort);
		this.baudRate = baudRate;
		this.idleTimerSeconds = idleTimerSeconds;
	}

	public J setComPort(Integer comPort)
	{
		if (this.comPort != null && !this.comPort.equals(comPort))
		{
			connectionPort = null;
		}
		this.comPort = comPort;
		return (J) this;
	}

	public J setFlow(FlowType flow)
	{
		this.flow = flow;
		if (flow != null)
		{
			flowControl = flow.getFlowControl();
		}
		return (J) this;
	}

	/**
	 * The serial port on the device path that the setting cerial.port.N gives (default COMN), or null
	 * while no such device exists. A closed port follows a change of the setting.
	 */
	@JsonIgnore
	public SerialPort getConnectionPort()
	{
		if (comPort == null)
		{
			return connectionPort;
		}
		String path = Environment.getSystemPropertyOrEnvironment("cerial.port." + comPort, "COM" + comPort);
		if (connectionPort != null && !connectionPort.isOpen() && !path.equals(connectionPort.getSystemPortPath()) && !path.equals(connectionPort.getSystemPortName()))
		{
			connectionPort = null;
		}
		if (connectionPort == null)
		{
			try
			{
				connectionPort = SerialPort.getCommPort(path);
			}
			catch (SerialPortInvalidPortException e)
			{
				logger.debug("No serial device {} for COM{}", path, comPort);
			}
		}
		return connectionPort;
	}

	public J setComPortStatus(ComPortStatus comPortStatus)
	{
		return setComPortStatus(comPortStatus, false);
	}

	/**
	 * @param silent true to change the status without telling the status callbacks
	 */
	public J setComPortStatus(ComPortStatus comPortStatus, boolean silent)
	{
		ComPortStatus old;
		synchronized (this)
		{
			old = this.comPortStatus;
			this.comPortStatus = comPortStatus;
		}
		if (!silent && old != comPortStatus)
		{
			onStatusChanged(old, comPortStatus);
		}
		return (J) this;
	}

	protected void onStatusChanged(ComPortStatus oldStatus, ComPortStatus newStatus)
	{
		if (comPortStatusUpdate != null)
		{
			try
			{
				comPortStatusUpdate.accept(this, newStatus);
			}
			catch (Throwable t)
			{
				logger.error("COM{} status callback failed", comPort, t);
			}
		}
	}

	/**
	 * Opens the port with its line settings, then runs afterConnect. A port that cannot be opened
	 * goes to GeneralException, is reported to the error callback, and the failure is thrown.
	 */
	public J connect()
	{
		SerialPort port = getConnectionPort();
		if (port == null)
		{
			throw fail(new IOException("No serial device for COM" + comPort + " (setting cerial.port." + comPort + ")"));
		}
		if (!port.isOpen())
		{
			port.setComPortParameters(baudRate.getRate(), dataBits, stopBits, parity);
			port.setFlowControl(flowControl);
			if (!port.openPort())
			{
				throw fail(new IOException("Cannot open COM" + comPort + " at " + port.getSystemPortPath() + " (error " + port.getLastErrorCode() + ")"));
			}
		}
		afterConnect();
		return (J) this;
	}

	private UncheckedIOException fail(IOException e)
	{
		onError(e);
		return new UncheckedIOException(e);
	}

	/**
	 * Once the port is open: puts the message listener on it, takes its output stream, starts the
	 * idle monitor and reports Running. Does nothing while the port is closed.
	 */
	public void afterConnect()
	{
		SerialPort port = getConnectionPort();
		if (port == null || !port.isOpen())
		{
			return;
		}
		if (serialPortMessageListener == null)
		{
			serialPortMessageListener = new DataSerialPortBytesListener(endOfMessage, port, this).setMaxBufferLength(bufferSize);
		}
		port.removeDataListener();
		port.addDataListener(serialPortMessageListener);
		writer = port.getOutputStream();
		run = true;
		lastMessageTime = LocalDateTime.now();
		monitor.start(this);
		ComPortConnection.portOpenedOrClosed(comPort);
		setComPortStatus(ComPortStatus.Running);
	}

	public J disconnect()
	{
		run = false;
		monitor.end();
		if (connectionPort != null)
		{
			connectionPort.removeDataListener();
			connectionPort.closePort();
		}
		ComPortConnection.portOpenedOrClosed(comPort);
		writer = null;
		setComPortStatus(ComPortStatus.Offline);
		return (J) this;
	}

	/**
	 * Writes one frame to the open port and logs it as sent.
	 */
	public void write(String message) throws IOException
	{
		OutputStream out = writer;
		if (out == null || connectionPort == null || !connectionPort.isOpen())
		{
			throw new IOException("COM" + comPort + " is not open");
		}
		out.write(message.getBytes(StandardCharsets.UTF_8));
		out.flush();
		logMessage("\uD83D\uDCE4 TX", message);
	}

	/**
	 * A frame that the message listener cut from the input: logged as received, then handed to the
	 * read callback.
	 */
	public void onMessage(byte[] message)
	{
		lastMessageTime = LocalDateTime.now();
		logMessage("\uD83D\uDCE5 RX", new String(message, StandardCharsets.UTF_8));
		if (comPortStatus == ComPortStatus.Silent)
		{
			setComPortStatus(ComPortStatus.Running);
		}
		if (comPortRead != null)
		{
			try
			{
				comPortRead.accept(message, this);
			}
			catch (Throwable t)
			{
				logger.error("COM{} read callback failed", comPort, t);
			}
		}
	}

	/**
	 * A failure of the port: the status goes to GeneralException and the error callback is told.
	 */
	public void onError(Throwable error)
	{
		logger.error("COM{} - {}", comPort, error.getMessage());
		setComPortStatus(ComPortStatus.GeneralException);
		if (comPortError != null)
		{
			try
			{
				comPortError.accept(error, this, ComPortStatus.GeneralException);
			}
			catch (Throwable t)
			{
				logger.error("COM{} error callback failed", comPort, t);
			}
		}
	}

	private synchronized void logMessage(String direction, String message)
	{
		LocalDateTime now = LocalDateTime.now();
		try
		{
			if (log == null)
			{
				log = Paths.get("cerial", "COM" + comPort + ".log");
			}
			if (Files.exists(log))
			{
				LocalDate day = LocalDate.ofInstant(Files.getLastModifiedTime(log).toInstant(), ZoneId.systemDefault());
				if (day.isBefore(now.toLocalDate()))
				{
					Path dayFolder = log.resolveSibling(day.toString());
					Files.createDirectories(dayFolder);
					Path rolled = dayFolder.resolve(log.getFileName());
					if (Files.exists(rolled))
					{
						Files.write(rolled, Files.readAllBytes(log), StandardOpenOption.APPEND);
						Files.delete(log);
					}
					else
					{
						Files.move(log, rolled);
					}
				}
			}
			if (log.getParent() != null)
			{
				Files.createDirectories(log.getParent());
			}
			Files.writeString(log, "[" + now.format(LOG_TIME) + "] " + direction + " - Port " + comPort + " - Message: " + message.strip() + System.lineSeparator(),
			                  StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			logger.warn("Cannot log COM{} frame to {}: {}", comPort, log, e.getMessage());
		}
	}

	/**
	 * Watches an open port: once no frame has arrived for idleTimerSeconds, the port reports Silent
	 * (the next frame makes it Running again).
	 */
	public static class Monitor
	{
		private ScheduledFuture<?> check;

		synchronized void start(CerialPortConnection<?> connection)
		{
			end();
			if (connection.idleTimerSeconds > 0)
			{
				check = TIMER.scheduleWithFixedDelay(() -> {
					if (connection.run && connection.comPortStatus == ComPortStatus.Running
					    && connection.lastMessageTime.plusSeconds(connection.idleTimerSeconds).isBefore(LocalDateTime.now()))
					{
						connection.setComPortStatus(ComPortStatus.Silent);
					}
				}, 1, 1, TimeUnit.SECONDS);
			}
		}

		public synchronized void end()
		{
			if (check != null)
			{
				check.cancel(false);
				check = null;
			}
		}
	}
}
