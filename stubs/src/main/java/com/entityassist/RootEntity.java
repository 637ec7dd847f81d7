/*
 * Stand-in for the entity framework's root entity (not served by any registry here): only the
 * clock that entities stamp their rows with.
 */
package com.entityassist;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

public abstract class RootEntity
{
	/**
	 * The current date and time in UTC.
	 */
	public static LocalDateTime getNow()
	{
		return LocalDateTime.now(ZoneOffset.UTC);
	}
}
