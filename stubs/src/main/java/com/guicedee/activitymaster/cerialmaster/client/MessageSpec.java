/*
 * Stand-in for the serial framework's client (not served by any registry here): one frame for a
 * timed sender to send. The sender takes the frame of each try from generateMessage(attempt),
 * counting tries from 0 (the by-attempt supplier, else the supplier, else the payload), asks the spec
 * whether each frame received while it waits answers it (onResponse), and keeps the spec's state
 * (tries, in progress, waiting, received, completed, errored) up to date.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Supplier;

@Getter
@Setter
@Accessors(chain = true)
public class MessageSpec<J extends MessageSpec<J>>
{
	private String id;
	private String payload;
	/**
	 * How this frame is sent; null takes the sender's.
	 */
	private Config config;
	@JsonIgnore
	private Supplier<String> messageSupplier;
	@JsonIgnore
	private IntFunction<String> messageByAttemptSupplier;
	private boolean alwaysSucceed;
	private int tries;
	private boolean inProgress;
	private boolean waitingForTimeout;
	private boolean received;
	private boolean completed;
	private boolean errored;

	public String generateId()
	{
		return getClass().getSimpleName() + "-" + UUID.randomUUID();
	}

	public String generateMessage()
	{
		if (messageSupplier != null)
		{
			payload = messageSupplier.get();
		}
		return payload;
	}

	/**
	 * The frame of a try, counted from 0.
	 */
	public String generateMessage(int attempt)
	{
		if (messageByAttemptSupplier != null)
		{
			return messageByAttemptSupplier.apply(attempt);
		}
		return messageSupplier != null || payload == null ? generateMessage() : payload;
	}

	/**
	 * Told before each send after the first: the retry it is (from 1) of how many there may be.
	 */
	public void onRetry(double retryCount, double totalRetries)
	{
	}

	/**
	 * Whether a frame received on the port while this spec is in flight answers it (trimmed, start
	 * and end characters included). Any frame does, unless a subclass says otherwise. An exception
	 * fails the spec.
	 */
	public boolean onResponse(String response) throws Exception
	{
		return true;
	}
}
