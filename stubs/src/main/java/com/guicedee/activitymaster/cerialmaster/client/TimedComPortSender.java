/*
 * Stand-in for the serial framework's client (not served by any registry here): sends the frames
 * queued for one COM port, one at a time, on its own thread. For each spec it waits the delay, writes
 * the try's frame, and waits up to the timeout for a frame received on the port that the spec takes
 * as its answer; without one it sends again, up to the retry count (see Config). A spec ends
 * completed (answered, or always-succeed), failed (no answer, a write failure, or its answer check
 * threw) or cancelled, and the manager is told.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimedComPortSender
{
	private static final Logger logger = LogManager.getLogger(TimedComPortSender.class);
	private static final String WAKE = new String("wake");

	enum Outcome
	{
		Completed,
		Failed,
		Cancelled
	}

	static final class Task
	{
		final MessageSpec<?> spec;
		final AggregateProgress group;
		final Integer comPort;
		volatile boolean cancelled;

		Task(MessageSpec<?> spec, AggregateProgress group, Integer comPort)
		{
			this.spec = spec;
			this.group = group;
			this.comPort = comPort;
		}
	}

	private final ComPortConnection<?> connection;
	private volatile Config config;
	private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<>();
	private final Object pause = new Object();
	private volatile Task current;
	private long nextSendAt;

	TimedComPortSender(ComPortConnection<?> connection, Config config)
	{
		this.connection = connection;
		this.config = config;
		Thread.ofVirtual()
		      .name("COM" + connection.getComPort() + " sender")
		      .start(this::run);
	}

	Integer getComPort()
	{
		return connection.getComPort();
	}

	void setConfig(Config config)
	{
		this.config = config;
	}

	void enqueue(Task task)
	{
		MessageSpec<?> spec = task.spec;
		if (spec.getId() == null)
		{
			spec.setId(spec.generateId());
		}
		spec.setTries(0)
		    .setCompleted(false)
		    .setErrored(false)
		    .setReceived(false);
		queue.add(task);
	}

	int queued()
	{
		return queue.size();
	}

	String currentId()
	{
		Task task = current;
		return task == null ? null : task.spec.getId();
	}

	/**
	 * A frame received on the port: kept for the spec in flight, dropped while none is.
	 */
	void onResponse(String response)
	{
		if (current != null)
		{
			responses.add(response);
		}
	}

	/**
	 * Drops what is queued and stops the spec in flight, all as cancelled.
	 */
	void cancel()
	{
		List<Task> dropped = new ArrayList<>();
		queue.drainTo(dropped);
		Task task = current;
		if (task != null)
		{
			task.cancelled = true;
			responses.add(WAKE);
			synchronized (pause)
			{
				pause.notifyAll();
			}
		}
		for (Task t : dropped)
		{
			MultiTimedComPortSender.getInstance()
			                       .finished(t, Outcome.Cancelled);
		}
	}

	private void run()
	{
		while (true)
		{
			Task task;
			try
			{
				task = queue.take();
			}
			catch (InterruptedException e)
			{
				return;
			}
			responses.clear();
			current = task;
			Outcome outcome;
			try
			{
				outcome = send(task);
			}
			catch (Throwable t)
			{
				logger.error("COM{} - sending {} failed", getComPort(), task.spec.getId(), t);
				outcome = Outcome.Failed;
			}
			current = null;
			MessageSpec<?> spec = task.spec;
			spec.setInProgress(false)
			    .setWaitingForTimeout(false)
			    .setCompleted(outcome == Outcome.Completed)
			    .setErrored(outcome == Outcome.Failed);
			MultiTimedComPortSender.getInstance()
			                       .finished(task, outcome);
		}
	}

	private Outcome send(Task task) throws Exception
	{
		MessageSpec<?> spec = task.spec;
		Config cfg = spec.getConfig() != null ? spec.getConfig() : config;
		spec.setInProgress(true);
		boolean answered = false;
		for (int attempt = 0; attempt <= cfg.getRetry() && !answered && !task.cancelled; attempt++)
		{
			synchronized (pause)
			{
				long wait;
				while (!task.cancelled && (wait = nextSendAt - System.currentTimeMillis()) > 0)
				{
					pause.wait(wait);
				}
			}
			if (task.cancelled)
			{
				break;
			}
			if (attempt > 0)
			{
				if (!cfg.isWaitOnlyForCurrentTry() && awaitAnswer(task, 0, false))
				{
					answered = true;
					break;
				}
				spec.onRetry(attempt, cfg.getRetry());
			}
			if (cfg.isWaitOnlyForCurrentTry())
			{
				responses.clear();
			}
			String frame = spec.generateMessage(attempt);
			spec.setTries(attempt + 1);
			try
			{
				connection.write(frame == null ? "" : frame);
			}
			catch (IOException e)
			{
				connection.onError(e);
				return Outcome.Failed;
			}
			spec.setWaitingForTimeout(true);
			answered = awaitAnswer(task, cfg.getTimeoutMs(), cfg.isAlwaysWaitFullTimeoutAfterSend());
			spec.setWaitingForTimeout(false);
			nextSendAt = System.currentTimeMillis() + cfg.getDelayMs();
		}
		if (task.cancelled)
		{
			return Outcome.Cancelled;
		}
		return answered || cfg.isAlwaysSucceed() || spec.isAlwaysSucceed() ? Outcome.Completed : Outcome.Failed;
	}

	/**
	 * Offers the frames received to the spec until one answers it, for up to timeoutMs (0: only what
	 * has already arrived); with fullTimeout it waits out the whole time all the same.
	 */
	private boolean awaitAnswer(Task task, long timeoutMs, boolean fullTimeout) throws Exception
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		boolean answered = false;
		while (!task.cancelled)
		{
			long left = deadline - System.currentTimeMillis();
			String response = left > 0 ? responses.poll(left, TimeUnit.MILLISECONDS) : responses.poll();
			if (response == null)
			{
				break;
			}
			if (response != WAKE && !answered && task.spec.onResponse(response))
			{
				answered = true;
				task.spec.setReceived(true);
				if (!fullTimeout)
				{
					break;
				}
			}
		}
		return answered;
	}
}
