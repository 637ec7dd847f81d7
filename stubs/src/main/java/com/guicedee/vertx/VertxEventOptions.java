/*
 * Stand-in for the injection framework's Vert.x API (not served by any registry here): how a consumer runs.
 * A worker consumer runs its handler on the worker pool; the other settings are kept as given.
 */
package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VertxEventOptions
{
	boolean worker() default false;

	String workerPool() default "";

	int workerPoolSize() default 0;

	int instances() default 1;

	int batchMax() default 0;
}
