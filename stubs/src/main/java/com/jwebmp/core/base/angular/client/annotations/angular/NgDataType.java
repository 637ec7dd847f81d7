/*
 * Stand-in for the web component framework's marker (not served by any registry here): marks a
 * class as a data type that is sent to the web client as JSON.
 */
package com.jwebmp.core.base.angular.client.annotations.angular;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NgDataType
{
}
