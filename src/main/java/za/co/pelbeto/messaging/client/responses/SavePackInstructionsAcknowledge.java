/*
 * Handles a grader's ACK1 reply to a SavePackInstructions request. acknowledge runs the AckMessage
 * handling and injects the publisher if needed. It then publishes a server message holding this
 * reply and the original request on SavePackInstructionSuccess, the same name the single-command
 * reply uses. No checksum is compared, so every reply that does not throw is reported as a success
 * and returns true.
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
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructions;

/**
 * Received from a grader on save pack instruction command
 */
@ReceiveMessageDefinition(ServerCommands.ACK1)
public class SavePackInstructionsAcknowledge extends AckMessage<SavePackInstructionsAcknowledge>
{
    /**
     * Bound by name to the same publisher as the single-command save reply, so listeners cannot
     * tell the two apart by channel.
     */
    @Inject
    @JsonIgnore
    @Named("SavePackInstructionSuccess")
    private VertxEventPublisher<UWEServerMessage> savePackInstructionSuccessPublisher;

    SavePackInstructionsAcknowledge()
    {

    }

    public SavePackInstructionsAcknowledge(String message,
                                           SavePackInstructions txMessage)
    {
        super(message, txMessage);
        // Option 1 marks this reply.
        setOption(1);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK1;
    }

    @Override
    public boolean acknowledge(TxMessage<?,?> txMessage, String message) throws Exception
    {
        super.acknowledge(txMessage, message);

        // Injection runs before the message is built; injectMembers fills this field when the
        // instance came from outside Guice.
        if (savePackInstructionSuccessPublisher == null) {
            IGuiceContext.instance().inject().injectMembers(this);
        }
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());

        serverMessage.getData().put("message", this);
        // The original request travels with the reply so listeners can see which save it answers.
        serverMessage.getData().put("originatingMessage", txMessage);
        savePackInstructionSuccessPublisher.send(serverMessage);

        return true;
    }
}
