/*
 * Stand-in for the serial framework's client (not served by any registry here): told of each status
 * change of a COM port's connection. The implementations in the scanned packages are found by the
 * scan and made by the injector.
 */
package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;

public interface IComPortStatusChanged<J extends IComPortStatusChanged<J>>
{
	void onComPortStatusChanged(ComPortConnection<?> comPortConnection, ComPortStatus oldStatus, ComPortStatus newStatus);
}
