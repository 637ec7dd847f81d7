/*
 * Stand-in for the pro icon-font plugin of the web component framework (not served by any registry
 * here): the pro icon names, by constant name. The tree names none of them.
 */
package com.jwebmp.plugins.fontawesome5pro;

public enum FontAwesome5ProIcons
{
}
