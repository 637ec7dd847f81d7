/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the <wa-button> element; the prefix goes before the label, in the button's "start" slot.
 */
package com.jwebmp.webawesome.components.button;

import com.jwebmp.core.base.ComponentHierarchyBase;
import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;
import com.jwebmp.webawesome.components.Variant;

@SuppressWarnings("unchecked")
public class WaButton<J extends WaButton<J>>
		extends ComponentHierarchyBase<J>
{
	private IComponentHierarchyBase<?, ?> prefix;

	public WaButton()
	{
		super("wa-button");
	}

	public J setVariant(Variant variant)
	{
		return addAttribute("variant", variant.toString());
	}

	public J setAppearance(Appearance appearance)
	{
		return addAttribute("appearance", appearance.toString());
	}

	public J setPrefix(IComponentHierarchyBase<?, ?> prefix)
	{
		children.remove(this.prefix);
		this.prefix = prefix;
		if (prefix != null)
		{
			prefix.addAttribute("slot", "start");
			children.addFirst(prefix);
		}
		return (J) this;
	}
}
