/*
 * Kept at run time so that TxMessage can read it from the message's own class.
 */
package za.co.pelbeto.messaging.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * Describes a message sent to the graders: its command, the option it is sent with (unless the
 * message sets another) and the acknowledgement that answers it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SendMessageDefinition
{
    String name();

    ServerCommands command();

    /**
     * TxMessage.getOption falls back to this only while the message's option is null, so 0 is sent
     * unless another value is set.
     */
    int option() default 0;

    ServerCommands ackCommand();

    GraderFirmwareVersions[] firmware() default {};
}
