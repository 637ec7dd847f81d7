/*
 * Stand-in for the serial framework's client (not served by any registry here): how a timed sender
 * sends a frame. It waits delayMs after the previous try before each send, waits up to timeoutMs for
 * the answer, and sends again up to retry more times while no answer came.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Config
{
	/**
	 * Sends after the first one while no answer came.
	 */
	private int retry;
	private long delayMs;
	private long timeoutMs;
	/**
	 * Wait the whole timeout after each send, even once the answer came.
	 */
	private boolean alwaysWaitFullTimeoutAfterSend;
	/**
	 * A frame that got no answer after its last try counts as completed, not failed.
	 */
	private boolean alwaysSucceed;
	/**
	 * Take an answer only within a try's timeout: what arrives between tries is dropped. Otherwise an
	 * answer that arrives late, before the next try is sent, still counts.
	 */
	private boolean waitOnlyForCurrentTry;

	public Config(double retry, long delayMs, long timeoutMs)
	{
		this.retry = Math.max(0, (int) retry);
		this.delayMs = delayMs;
		this.timeoutMs = timeoutMs;
	}
}
