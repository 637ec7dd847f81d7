/*
 * Stand-in for the web component framework (not served by any registry here): names a client-side
 * service or component that the generated TypeScript of the annotated component injects.
 */
package com.jwebmp.core.base.angular.client.annotations.references;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NgComponentReference
{
	Class<?> value();
}
