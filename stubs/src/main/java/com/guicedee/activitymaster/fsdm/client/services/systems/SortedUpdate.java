/*
 * Stand-in for the data-model framework's client API (not served by any registry here): orders the
 * system updates; each runs once per database unless force is set.
 */
package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate
{
	int sortOrder();

	int taskCount() default 1;

	/**
	 * Runs again at every start, although it ran before.
	 */
	boolean force() default false;
}
