/*
 * Stand-in for the web-components plugin of the web component framework (not served by any registry
 * here): the <wa-dialog> element, by its id.
 */
package com.jwebmp.webawesome.components.dialog;

import com.jwebmp.core.base.ComponentHierarchyBase;

public class WaDialog<J extends WaDialog<J>>
		extends ComponentHierarchyBase<J>
{
	public WaDialog(String id)
	{
		super("wa-dialog");
		addAttribute("id", id);
	}
}
