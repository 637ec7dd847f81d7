/*
 * Stand-in for the web component framework (not served by any registry here): makes a component
 * navigate to a client route when clicked (Angular's routerLink).
 */
package com.jwebmp.core.base.angular.modules.services.angular;

import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;

public class AngularRoutingModule
{
	public static void applyRoute(IComponentHierarchyBase<?, ?> component, String route, String params)
	{
		component.addAttribute("routerLink", route);
		if (params != null && !params.isEmpty())
		{
			component.addAttribute("[queryParams]", params);
		}
	}
}
