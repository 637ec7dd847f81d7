/*
 * Stand-in for the serial framework (not served by any registry here): cuts the bytes that arrive on
 * a serial port into frames and hands each frame to its connection. A frame ends at any of the
 * delimiters (kept in the frame unless the allowed characters leave it out) or when it reaches the
 * maximum length. Characters outside the allowed set are dropped; a frame with nothing but
 * delimiters and blanks is dropped; with a pattern, only the first match of a frame is handed on.
 * A device that goes away is reported to the connection's error callback once, and the port closed.
 */
package com.guicedee.cerial.implementations;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.guicedee.cerial.CerialPortConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSerialPortBytesListener implements SerialPortDataListener
{
	public enum Mode
	{
		/**
		 * Every frame is handed on, whichever delimiter ends it.
		 */
		All
	}

	private final char[] delimiters;
	private final CerialPortConnection<?> connection;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int maxBufferLength = 4096;
	private Mode mode = Mode.All;
	private Pattern patternMatch;
	private Set<Character> allowedChars;

	/**
	 * @param port the port read (each event names it, so it is not kept)
	 */
	public DataSerialPortBytesListener(char[] delimiters, SerialPort port, CerialPortConnection<?> connection)
	{
		this.delimiters = delimiters.clone();
		this.connection = connection;
	}

	@Override
	public int getListeningEvents()
	{
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
	}

	@Override
	public void serialEvent(SerialPortEvent event)
	{
		SerialPort port = event.getSerialPort();
		if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED)
		{
			// reported once: the port is closed, which ends the events
			if (connection.isRun())
			{
				connection.setRun(false);
				connection.onError(new IOException("COM" + connection.getComPort() + " disconnected"));
				Thread.ofVirtual().start(connection::disconnect);
			}
			return;
		}
		int available = port.bytesAvailable();
		if (available <= 0)
		{
			return;
		}
		byte[] bytes = new byte[available];
		int read = port.readBytes(bytes, available);
		for (int i = 0; i < read; i++)
		{
			accept(bytes[i]);
		}
	}

	private synchronized void accept(byte b)
	{
		char c = (char) (b & 0xFF);
		if (allowedChars == null || allowedChars.contains(c))
		{
			buffer.write(b);
		}
		if (isDelimiter(c) || buffer.size() >= maxBufferLength)
		{
			byte[] frame = buffer.toByteArray();
			buffer.reset();
			String text = new String(frame, StandardCharsets.ISO_8859_1);
			if (text.chars().allMatch(ch -> isDelimiter((char) ch) || Character.isWhitespace(ch)))
			{
				return;
			}
			if (patternMatch != null)
			{
				Matcher matcher = patternMatch.matcher(text);
				if (!matcher.find())
				{
					return;
				}
				frame = matcher.group().getBytes(StandardCharsets.ISO_8859_1);
			}
			connection.onMessage(frame);
		}
	}

	private boolean isDelimiter(char c)
	{
		for (char delimiter : delimiters)
		{
			if (delimiter == c)
			{
				return true;
			}
		}
		return false;
	}

	public DataSerialPortBytesListener setMaxBufferLength(int maxBufferLength)
	{
		this.maxBufferLength = maxBufferLength;
		return this;
	}

	public DataSerialPortBytesListener setMode(Mode mode)
	{
		this.mode = mode;
		return this;
	}

	public DataSerialPortBytesListener setPatternMatch(Pattern patternMatch)
	{
		this.patternMatch = patternMatch;
		return this;
	}

	public DataSerialPortBytesListener setAllowedChars(Set<Character> allowedChars)
	{
		this.allowedChars = allowedChars;
		return this;
	}
}
