/*
 * Stand-in for the serial framework (not served by any registry here): the resource item type that
 * a COM port's connection record is kept as in the data-model framework.
 */
package com.guicedee.activitymaster.cerialmaster.services.enumerations;

public enum CerialResourceItemTypes
{
	SerialConnectionPort
}
