/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the <wa-icon> element, by icon name, family and variant.
 */
package com.jwebmp.webawesome.components.icon;

import com.jwebmp.core.base.ComponentHierarchyBase;
import com.jwebmp.plugins.fontawesome5.options.IconVariant;

public class WaIcon<J extends WaIcon<J>>
		extends ComponentHierarchyBase<J>
{
	public WaIcon()
	{
		super("wa-icon");
	}

	public WaIcon(String name)
	{
		this();
		setName(name);
	}

	public WaIcon(String name, String family)
	{
		this(name);
		setFamily(family);
	}

	public WaIcon(String name, String family, IconVariant variant)
	{
		this(name, family);
		setVariant(variant);
	}

	public J setName(String name)
	{
		return addAttribute("name", name);
	}

	public J setFamily(String family)
	{
		return addAttribute("family", family);
	}

	public J setVariant(IconVariant variant)
	{
		return addAttribute("variant", variant.toString());
	}

	public J setFixedWidth(Boolean fixedWidth)
	{
		return Boolean.TRUE.equals(fixedWidth) ? addAttribute("fixed-width", "") : removeAttribute("fixed-width");
	}
}
