/*
 * Stand-in for the injection framework's Vert.x API (not served by any registry here): names a program's
 * verticle and its worker pool.
 */
package com.guicedee.vertx.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Verticle
{
	String value() default "";

	String workerPoolName() default "";
}
