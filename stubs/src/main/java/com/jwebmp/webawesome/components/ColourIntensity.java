/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the colour intensities; toString() is the name that the colour variables
 * (--wa-color-<variant>-fill-<intensity>) take.
 */
package com.jwebmp.webawesome.components;

public enum ColourIntensity
{
	Quiet;

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}
}
