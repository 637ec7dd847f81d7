/*
 * Stand-in for the serial framework (not served by any registry here): the classifications of a
 * connection record: its COM port number and its device type (a ComPortType name).
 */
package com.guicedee.activitymaster.cerialmaster.services.enumerations;

public enum CerialMasterClassifications
{
	ComPortNumber("The COM port number of a serial connection"),
	ComPortDeviceType("The type of device on a serial connection");

	private final String description;

	CerialMasterClassifications(String description)
	{
		this.description = description;
	}

	public String classificationDescription()
	{
		return description;
	}
}
