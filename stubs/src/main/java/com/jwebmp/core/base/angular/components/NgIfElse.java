/*
 * Stand-in for the web component framework (not served by any registry here): Angular's if/else
 * block. Its children show while the condition holds, the else component otherwise.
 */
package com.jwebmp.core.base.angular.components;

import com.jwebmp.core.base.ComponentHierarchyBase;
import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;

public class NgIfElse<J extends NgIfElse<J>>
		extends ComponentHierarchyBase<J>
{
	private final String ngIf;
	private final IComponentHierarchyBase<?, ?> elseComponent;

	public NgIfElse()
	{
		this(null, null);
	}

	public NgIfElse(String ngIf, IComponentHierarchyBase<?, ?> elseComponent)
	{
		super(null);
		this.ngIf = ngIf;
		this.elseComponent = elseComponent;
	}

	@Override
	public String toString()
	{
		if (ngIf == null)
		{
			return renderContent();
		}
		return "@if (" + ngIf + ") {" + renderContent() + "}" + (elseComponent == null ? "" : " @else {" + elseComponent + "}");
	}
}
