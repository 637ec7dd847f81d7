/*
 * Stand-in for the web component framework (not served by any registry here): a TypeScript method
 * that the generated client component of the annotated class carries.
 */
package com.jwebmp.core.base.angular.client.annotations.structures;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NgMethod
{
	String value();
}
