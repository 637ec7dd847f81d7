/*
 * Stand-in for the pro icon-font plugin of the web component framework (not served by any registry
 * here): the pro icon families that the tree names.
 */
package com.jwebmp.plugins.fontawesome5pro;

import com.jwebmp.plugins.fontawesome5.options.IFontAwesomeFamilies;

public enum FontAwesome5Families
		implements IFontAwesomeFamilies<FontAwesome5Families>
{
	JellyDuo("jelly-duo");

	private final String familyName;

	FontAwesome5Families(String familyName)
	{
		this.familyName = familyName;
	}

	@Override
	public String getFamilyName()
	{
		return familyName;
	}
}
