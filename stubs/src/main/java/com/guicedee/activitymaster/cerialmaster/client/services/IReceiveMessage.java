/*
 * Stand-in for the serial framework's client (not served by any registry here): a receiver of the
 * frames read on a COM port (ServiceLoader provider).
 */
package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

public interface IReceiveMessage<J extends IReceiveMessage<J>>
{
	void receiveMessage(String message, ComPortConnection<?> comPortConnection);
}
