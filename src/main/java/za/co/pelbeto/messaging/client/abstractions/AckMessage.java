/*
 * Adds nothing to RxMessage. Its constructors only pass the received frame and the sent message
 * up, so all acknowledgement readers share one base.
 */
package za.co.pelbeto.messaging.client.abstractions;

/**
 * A grader's acknowledgement of a frame sent to it: "ACK" with the number of the acknowledgement
 * as its option (see RxMessage).
 *
 * @param <J> this message
 */
public abstract class AckMessage<J extends AckMessage<J>> extends RxMessage<J>
{
    protected AckMessage()
    {
    }

    protected AckMessage(String message, TxMessage<?, ?> txMessage)
    {
        super(message, txMessage);
    }
}
