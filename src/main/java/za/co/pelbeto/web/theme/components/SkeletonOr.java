/*
 * Subclasses NgIfElse, adding a constructor that takes a condition string and an else component
 * and passes both to the parent.
 */
package za.co.pelbeto.web.theme.components;

import com.jwebmp.core.base.angular.components.NgIfElse;
import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;

public class SkeletonOr extends NgIfElse<SkeletonOr>
{

    public SkeletonOr()
    {
        super();
    }

    public SkeletonOr(String ngIf, IComponentHierarchyBase<?, ?> elseComponent)
    {
        // The raw cast lets a component of any generic type reach the parent constructor
        // unchanged.
        super(ngIf, (IComponentHierarchyBase) elseComponent);
    }
}
