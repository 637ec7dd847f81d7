/*
 * Stand-in for the serial framework's client (not served by any registry here): the progress of one
 * group of frames enqueued under a name across COM ports. Once a frame of the group was cancelled,
 * its name reads "Cancelling : " and the group's name.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AggregateProgress
{
	private final String name;
	private final int total;
	private int completed;
	private int failed;
	private int cancelled;

	AggregateProgress(String name, int total)
	{
		this.name = name;
		this.total = total;
	}

	public String getGroupName()
	{
		return cancelled > 0 ? "Cancelling : " + name : name;
	}

	/**
	 * Counts one frame's end; true when it was the group's last.
	 */
	synchronized boolean count(TimedComPortSender.Outcome outcome)
	{
		switch (outcome)
		{
			case Completed -> completed++;
			case Failed -> failed++;
			case Cancelled -> cancelled++;
		}
		return completed + failed + cancelled == total;
	}
}
