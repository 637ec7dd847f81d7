/*
 * Kept at run time so that MessageDefinitions can find the marked classes in the scan and read
 * their command.
 */
package za.co.pelbeto.messaging.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * Marks the class that reads the frames a grader sends with this command (see MessageDefinitions).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReceiveMessageDefinition
{
    /**
     * The map holds one class for each command value.
     */
    ServerCommands value();
}
