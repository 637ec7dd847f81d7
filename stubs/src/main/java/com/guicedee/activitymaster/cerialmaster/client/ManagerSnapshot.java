/*
 * Stand-in for the serial framework's client (not served by any registry here): what the timed
 * senders are doing at one moment, per COM port and per group in progress.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.Value;

import java.util.List;

@Value
public class ManagerSnapshot
{
	List<SenderState> senders;
	List<AggregateProgress> groups;
	/**
	 * Frames that failed since the last retry of failures.
	 */
	int failures;

	@Value
	public static class SenderState
	{
		Integer comPort;
		/**
		 * The id of the frame in flight, null when idle.
		 */
		String current;
		int queued;
	}
}
