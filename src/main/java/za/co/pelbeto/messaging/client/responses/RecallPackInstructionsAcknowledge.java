/*
 * Handles a grader's ACK2 reply to a recall of pack instructions. acknowledge runs the AckMessage
 * handling, then publishes one server message holding this reply and the original request on the
 * SetScreenResponse channel. It injects the publisher first if this instance was built without
 * Guice, and returns true whenever nothing throws.
 */
package za.co.pelbeto.messaging.client.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.AckMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;

/**
 * Received from a grader on recall command
 */
@ReceiveMessageDefinition(ServerCommands.ACK2)
public class RecallPackInstructionsAcknowledge extends AckMessage<RecallPackInstructionsAcknowledge>
{

    @Inject
    @JsonIgnore
    @Named("SetScreenResponse")
    private VertxEventPublisher<UWEServerMessage> setScreenResponsePublisher;

    RecallPackInstructionsAcknowledge()
    {

    }

    public RecallPackInstructionsAcknowledge(String message, RecallPackInstructions txMessage)
    {
        super(message, txMessage);
        // Option 2 marks this reply.
        setOption(2);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK2;
    }


    @Override
    public boolean acknowledge(TxMessage<?,?> txMessage, String message) throws Exception
    {
        super.acknowledge(txMessage, message);
        // The cast throws ClassCastException when the request is not a RecallPackInstructions, so
        // nothing is published in that case.
        var expected = (RecallPackInstructions) txMessage;
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());

        serverMessage.getData().put("message", this);
        // Listeners receive both the reply and the request, so they can pair the result with what
        // was asked.
        serverMessage.getData().put("originatingMessage", txMessage);

        // injectMembers fills the publisher when this instance was created outside Guice.
        if (setScreenResponsePublisher == null) {
            IGuiceContext.instance().inject().injectMembers(this);
        }
        setScreenResponsePublisher.send(serverMessage);
        return true;
    }
}
