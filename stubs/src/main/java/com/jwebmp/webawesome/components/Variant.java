/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the theme variants; toString() is the name that the variant attribute and the colour
 * variables (--wa-color-<variant>-...) take.
 */
package com.jwebmp.webawesome.components;

public enum Variant
{
	Brand,
	Neutral,
	Success,
	Warning,
	Danger;

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}
}
