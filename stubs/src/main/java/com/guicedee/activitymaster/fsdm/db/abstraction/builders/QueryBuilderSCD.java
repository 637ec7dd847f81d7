/*
 * Stand-in for the data-model framework (not served by any registry here): the slowly changing
 * dimension helpers of its query builders.
 */
package com.guicedee.activitymaster.fsdm.db.abstraction.builders;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

public class QueryBuilderSCD
{
	private QueryBuilderSCD()
	{
	}

	/**
	 * The date and time as written, without the offset; null stays null.
	 */
	public static LocalDateTime convertToLocalDateTime(OffsetDateTime dateTime)
	{
		return dateTime == null ? null : dateTime.toLocalDateTime();
	}
}
