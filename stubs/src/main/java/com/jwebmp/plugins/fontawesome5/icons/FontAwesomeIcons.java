/*
 * Stand-in for the icon-font plugin of the web component framework (not served by any registry here):
 * the free icon names, by constant name. The tree names none of them.
 */
package com.jwebmp.plugins.fontawesome5.icons;

public enum FontAwesomeIcons
{
}
