/*
 * Stand-in for the serial framework (not served by any registry here): the flow control of a COM
 * port, by name, with its serial-port library flags.
 */
package com.guicedee.cerial.enumerations;

import com.fazecast.jSerialComm.SerialPort;

public enum FlowType
{
	None(SerialPort.FLOW_CONTROL_DISABLED),
	RtsCts(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED),
	XonXoff(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);

	private final int flowControl;

	FlowType(int flowControl)
	{
		this.flowControl = flowControl;
	}

	public int getFlowControl()
	{
		return flowControl;
	}
}
