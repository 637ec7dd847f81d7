/*
 * Stand-in for the icon-font plugin of the web component framework (not served by any registry here):
 * an icon family, by the name that the icon element's family attribute takes.
 */
package com.jwebmp.plugins.fontawesome5.options;

public interface IFontAwesomeFamilies<J extends IFontAwesomeFamilies<J>>
{
	String getFamilyName();
}
