/*
 * Serves as the reply type for requests that no frame answers; it holds only the text and request
 * handed to its superclass and reports the $NO command.
 */
package za.co.pelbeto.messaging.client.responses;

import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * The answer of a message that no frame answers, such as the lines of an image transfer.
 */
public class NoResponse extends RxMessage<NoResponse>
{
    public NoResponse(String message, TxMessage<?, ?> txMessage)
    {
        super(message, txMessage);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.$NO;
    }
}
