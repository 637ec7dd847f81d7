/*
 * Lets enum constants and run-time names stand for queues interchangeably.
 */
package za.co.pelbeto.constants;

/**
 * A named queue or group. The enums that implement it take name() from Enum.
 */
public interface IQueueName<J extends IQueueName<J>>
{
    String name();
}
