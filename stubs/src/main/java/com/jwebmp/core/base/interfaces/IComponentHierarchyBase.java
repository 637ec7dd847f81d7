/*
 * Stand-in for the web component framework (not served by any registry here): a component that holds
 * children of type C and renders itself to HTML through toString().
 */
package com.jwebmp.core.base.interfaces;

public interface IComponentHierarchyBase<C, J extends IComponentHierarchyBase<C, J>>
{
	J addAttribute(String name, String value);
}
