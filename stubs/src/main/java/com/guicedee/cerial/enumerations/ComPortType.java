/*
 * Stand-in for the serial framework (not served by any registry here): what is on the other end of
 * a COM port.
 */
package com.guicedee.cerial.enumerations;

import java.util.EnumSet;

public enum ComPortType
{
	Device,
	Server,
	Scanner;

	/**
	 * The types whose frames are grader messages (graders and grader servers).
	 */
	public static final EnumSet<ComPortType> deviceServerSim = EnumSet.of(Device, Server);
}
