/*
 * Common base for the farm's serialisable model types. The self-referencing type parameter lets
 * subclasses return their own type from chained methods, and each subclass must supply its UUID.
 */
package za.co.pelbeto.client;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the farm's model classes: each one is identified by a UUID and travels as JSON inside
 * the farm's state or as a message body.
 */
public abstract class FarmClient<J extends FarmClient<J>> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract UUID getId();
}
