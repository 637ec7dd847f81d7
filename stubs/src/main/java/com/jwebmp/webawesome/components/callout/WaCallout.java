/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the <wa-callout> element; the icon goes before the message.
 */
package com.jwebmp.webawesome.components.callout;

import com.jwebmp.core.base.ComponentHierarchyBase;
import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;
import com.jwebmp.webawesome.components.Variant;
import com.jwebmp.webawesome.components.button.Appearance;

@SuppressWarnings("unchecked")
public class WaCallout<J extends WaCallout<J>>
		extends ComponentHierarchyBase<J>
{
	private IComponentHierarchyBase<?, ?> icon;

	public WaCallout()
	{
		super("wa-callout");
	}

	public J setIcon(IComponentHierarchyBase<?, ?> icon)
	{
		children.remove(this.icon);
		this.icon = icon;
		if (icon != null)
		{
			children.addFirst(icon);
		}
		return (J) this;
	}

	public J setVariant(Variant variant)
	{
		return addAttribute("variant", variant.toString());
	}

	public J setAppearance(Appearance appearance)
	{
		return addAttribute("appearance", appearance.toString());
	}
}
