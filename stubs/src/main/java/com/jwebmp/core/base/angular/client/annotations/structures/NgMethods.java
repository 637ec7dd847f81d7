/*
 * Stand-in for the web component framework (not served by any registry here): several NgMethod
 * TypeScript methods on one class.
 */
package com.jwebmp.core.base.angular.client.annotations.structures;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NgMethods
{
	NgMethod[] value();
}
