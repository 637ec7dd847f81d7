/*
 * Stand-in for the injection framework's Vert.x API (not served by any registry here): marks a method that the
 * start registers as the event-bus consumer of its address.
 */
package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition
{
	String value();

	VertxEventOptions options() default @VertxEventOptions;
}
