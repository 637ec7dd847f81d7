/*
 * Stand-in for the serial framework (not served by any registry here): the state of a COM port.
 */
package com.guicedee.cerial.enumerations;

public enum ComPortStatus
{
	/**
	 * Closed.
	 */
	Offline,
	/**
	 * Open, and frames arrive within the idle time.
	 */
	Running,
	/**
	 * Open, but no frame arrived within the connection's idle time.
	 */
	Silent,
	/**
	 * The port could not be opened, written or read.
	 */
	GeneralException
}
