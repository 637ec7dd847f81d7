/*
 * Stand-in for the serial framework (not served by any registry here): the line speed of a COM
 * port.
 */
package com.guicedee.cerial.enumerations;

public enum BaudRate
{
	$9600(9600);

	private final int rate;

	BaudRate(int rate)
	{
		this.rate = rate;
	}

	public int getRate()
	{
		return rate;
	}
}
