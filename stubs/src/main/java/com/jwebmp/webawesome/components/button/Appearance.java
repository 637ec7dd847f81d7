/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the appearances; toString() is the value of the appearance attribute ("filled outlined").
 */
package com.jwebmp.webawesome.components.button;

public enum Appearance
{
	Plain,
	Accent_Outlined,
	Filled_Outlined;

	@Override
	public String toString()
	{
		return name().toLowerCase().replace('_', ' ');
	}
}
