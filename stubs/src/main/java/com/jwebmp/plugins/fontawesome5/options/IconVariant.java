/*
 * Stand-in for the icon-font plugin of the web component framework (not served by any registry here):
 * the icon variants; toString() is the value of the icon element's variant attribute.
 */
package com.jwebmp.plugins.fontawesome5.options;

public enum IconVariant
{
	Regular;

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}
}
