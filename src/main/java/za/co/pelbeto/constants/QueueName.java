/*
 * Wraps a name given at run time so that it serves wherever an IQueueName is expected. name and
 * toString both return that name.
 */
package za.co.pelbeto.constants;

import java.util.Objects;

/**
 * A queue named at run time rather than by an enum constant.
 */
public class QueueName implements IQueueName<QueueName>
{
    private final String name;

    public QueueName(String name)
    {
        this.name = name;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal names, null included, make equal queues, and hashCode matches that rule.
        return o instanceof QueueName that && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }
}
