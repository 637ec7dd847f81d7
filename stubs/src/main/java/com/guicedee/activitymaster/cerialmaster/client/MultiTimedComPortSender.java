/*
 * Stand-in for the serial framework's client (not served by any registry here): the one manager of
 * the timed senders, one per COM port. It enqueues named groups of frames across ports, cancels them,
 * keeps the frames that failed for a retry, tells group-completion listeners when the last frame of a
 * group has ended, and statistics listeners on every change. With publishing enabled (the default)
 * each statistics snapshot is also written to the log.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MultiTimedComPortSender
{
	private static final Logger logger = LogManager.getLogger(MultiTimedComPortSender.class);
	private static final MultiTimedComPortSender INSTANCE = new MultiTimedComPortSender();
	private static volatile boolean publishingEnabled = true;

	private record GroupListener(Consumer<AggregateProgress> onCompleted, Consumer<Throwable> onError)
	{
	}

	private final Map<Integer, TimedComPortSender> senders = new ConcurrentSkipListMap<>();
	private final List<AggregateProgress> groups = new CopyOnWriteArrayList<>();
	private final List<TimedComPortSender.Task> failures = new CopyOnWriteArrayList<>();
	private final List<GroupListener> groupListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<ManagerSnapshot>> statisticsListeners = new CopyOnWriteArrayList<>();

	public static MultiTimedComPortSender getInstance()
	{
		return INSTANCE;
	}

	public static void setPublishingEnabled(boolean enabled)
	{
		publishingEnabled = enabled;
	}

	/**
	 * The senders in use, by COM port.
	 */
	public Map<Integer, TimedComPortSender> getSenders()
	{
		return Collections.unmodifiableMap(senders);
	}

	/**
	 * Puts the port's sender in use (made with the default timings when the port has none yet).
	 */
	public TimedComPortSender addSender(Integer comPort)
	{
		return senders.computeIfAbsent(comPort, ComPortConnection::getTimedSender);
	}

	/**
	 * Puts the port's sender in use with these timings.
	 */
	public TimedComPortSender getOrCreateSender(Integer comPort, Config config)
	{
		TimedComPortSender sender = addSender(comPort);
		sender.setConfig(config);
		return sender;
	}

	/**
	 * Takes the port's sender out of use, cancelling what it has queued and in flight.
	 */
	public void removeSender(Integer comPort)
	{
		TimedComPortSender sender = senders.remove(comPort);
		if (sender != null)
		{
			sender.cancel();
		}
	}

	/**
	 * Enqueues the frames of each port on its sender as one group. A port without a sender in use
	 * gets one with the given timings.
	 */
	public void enqueueGroupsWithName(String groupName, Map<Integer, List<MessageSpec>> specs, Config config)
	{
		AggregateProgress group = new AggregateProgress(groupName, specs.values()
		                                                                .stream()
		                                                                .mapToInt(List::size)
		                                                                .sum());
		groups.add(group);
		specs.forEach((comPort, list) -> {
			TimedComPortSender sender = senders.computeIfAbsent(comPort, port -> {
				TimedComPortSender made = ComPortConnection.getTimedSender(port);
				made.setConfig(config);
				return made;
			});
			for (MessageSpec<?> spec : list)
			{
				sender.enqueue(new TimedComPortSender.Task(spec, group, comPort));
			}
		});
		logger.debug("Enqueued group {} with {} frames", groupName, group.getTotal());
		if (group.getTotal() == 0)
		{
			completed(group);
		}
		statisticsUpdated();
	}

	/**
	 * Cancels every queued and in-flight frame on every sender.
	 */
	public void cancelAll(String reason)
	{
		logger.debug("Cancelling all frames: {}", reason);
		senders.values()
		       .forEach(TimedComPortSender::cancel);
	}

	/**
	 * Enqueues again, each under its group's name, the frames that failed since the last retry.
	 */
	public void retryLastFailures()
	{
		List<TimedComPortSender.Task> retry = new ArrayList<>(failures);
		failures.removeAll(retry);
		Map<String, Map<Integer, List<MessageSpec>>> byGroup = new LinkedHashMap<>();
		for (TimedComPortSender.Task task : retry)
		{
			byGroup.computeIfAbsent(task.group.getName(), name -> new LinkedHashMap<>())
			       .computeIfAbsent(task.comPort, port -> new ArrayList<>())
			       .add(task.spec);
		}
		byGroup.forEach((name, specs) -> enqueueGroupsWithName(name, specs, ComPortConnection.defaultConfig()));
	}

	/**
	 * Tells the listener of every group that completes from now on.
	 *
	 * @param keepOthers false: the listener replaces the ones registered before
	 * @return closing it stops the telling
	 */
	public AutoCloseable onGroupCompleted(Consumer<AggregateProgress> onCompleted, Consumer<Throwable> onError, boolean keepOthers)
	{
		GroupListener listener = new GroupListener(onCompleted, onError);
		if (!keepOthers)
		{
			groupListeners.clear();
		}
		groupListeners.add(listener);
		return () -> groupListeners.remove(listener);
	}

	public AutoCloseable onStatisticsUpdated(Consumer<ManagerSnapshot> listener)
	{
		statisticsListeners.add(listener);
		return () -> statisticsListeners.remove(listener);
	}

	public ManagerSnapshot snapshot()
	{
		List<ManagerSnapshot.SenderState> states = new ArrayList<>();
		senders.forEach((comPort, sender) -> states.add(new ManagerSnapshot.SenderState(comPort, sender.currentId(), sender.queued())));
		return new ManagerSnapshot(states, List.copyOf(groups), failures.size());
	}

	void finished(TimedComPortSender.Task task, TimedComPortSender.Outcome outcome)
	{
		logger.debug("COM{} - {} {}", task.comPort, task.spec.getId(), outcome);
		if (outcome == TimedComPortSender.Outcome.Failed)
		{
			failures.add(task);
		}
		if (task.group.count(outcome))
		{
			completed(task.group);
		}
		statisticsUpdated();
	}

	private void completed(AggregateProgress group)
	{
		groups.remove(group);
		for (GroupListener listener : groupListeners)
		{
			try
			{
				listener.onCompleted()
				        .accept(group);
			}
			catch (Throwable t)
			{
				listener.onError()
				        .accept(t);
			}
		}
	}

	private void statisticsUpdated()
	{
		ManagerSnapshot snapshot = snapshot();
		if (publishingEnabled)
		{
			logger.info("Statistics: {}", snapshot);
		}
		for (Consumer<ManagerSnapshot> listener : statisticsListeners)
		{
			try
			{
				listener.accept(snapshot);
			}
			catch (Throwable t)
			{
				logger.error("Statistics listener failed", t);
			}
		}
	}
}
