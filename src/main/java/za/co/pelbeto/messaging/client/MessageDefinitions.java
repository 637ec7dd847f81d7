/*
 * Builds a map from each command to its reader class once, from the annotated classes in the
 * injector's classpath scan. After that it serves new readers from the map through the injector.
 * loadStructures must run before newReceiver, which TxMessage calls for every matching answer.
 */
package za.co.pelbeto.messaging.client;

import com.guicedee.client.IGuiceContext;

import io.github.classgraph.ClassInfo;

import java.util.EnumMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * The frames the program reads from the graders: the class marked with ReceiveMessageDefinition for
 * each command, found in the scanned packages when the program starts.
 */
@Log4j2
public final class MessageDefinitions
{
    /**
     * Written only by loadStructures, and it holds one class per command.
     */
    private static final Map<ServerCommands, Class<?>> receivers = new EnumMap<>(ServerCommands.class);

    private MessageDefinitions()
    {
    }

    public static void loadStructures()
    {
        for (ClassInfo info : IGuiceContext.instance()
                                           .getScanResult()
                                           .getClassesWithAnnotation(ReceiveMessageDefinition.class.getName()))
        {
            Class<?> type = info.loadClass();
            // A second class marked with the same command replaces the first, in scan order.
            receivers.put(type.getAnnotation(ReceiveMessageDefinition.class).value(), type);
        }
        log.info("Loaded the readers of {} grader commands", receivers.size());
    }

    /**
     * A new reader of the frames of this command, made by the injector.
     */
    public static RxMessage<?> newReceiver(ServerCommands command)
    {
        // The cast throws ClassCastException when the marked class is not an RxMessage.
        return (RxMessage<?>) IGuiceContext.get(receivers.get(command));
    }
}
