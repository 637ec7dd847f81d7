/*
 * Handles a grader's ACK19 reply to a single pack-instruction save. A reply matched to a recall
 * request is handed on to the recall acknowledgement. Otherwise the checksum the grader reports is
 * compared with the one the request expected, and only a match is published on
 * SavePackInstructionSuccess. The method returns false only on a checksum mismatch.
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
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructionSingleCommand;

/**
 * Received from a grader on save pack instruction command
 */
@ReceiveMessageDefinition(ServerCommands.ACK19)
public class SavePackInstructionSingleCommandAcknowledge extends AckMessage<SavePackInstructionSingleCommandAcknowledge>
{
    @Inject
    @Named("SavePackInstructionSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> savePackInstructionSuccessPublisher;

    SavePackInstructionSingleCommandAcknowledge()
    {

    }

    public SavePackInstructionSingleCommandAcknowledge(String message,
                                                       SavePackInstructionSingleCommand txMessage)
    {
        super(message, txMessage);
        // Option 19 marks this reply.
        setOption(19);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK19;
    }

    @Override
    public boolean acknowledge(TxMessage<?,?> txMessage, String message) throws Exception
    {
        super.acknowledge(txMessage, message);
        // A recall request answered with ACK19 is handled as a recall: the simulated
        // RecallPackInstructionsAcknowledge receives the same raw text, and its result becomes
        // this method's result.
        if (txMessage instanceof RecallPackInstructions recallPackInstructions)
        {
            var recallAcknowledge = recallPackInstructions.simulateResponse();
            return recallAcknowledge.acknowledge(recallPackInstructions, message);
        }
        // A request that is neither a recall nor a SavePackInstructionSingleCommand throws
        // ClassCastException here.
        var expected = (SavePackInstructionSingleCommand) txMessage;
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());

        serverMessage.getData().put("message", this);
        serverMessage.getData().put("originatingMessage", txMessage);
        // getContentString2 must parse as an int, or NumberFormatException escapes; a null
        // expected checksum throws NullPointerException. E.g. with an expected value of 512, reply
        // text "512" passes and "513" fails.
        if (!expected.getExpectedChecksum().equals(Integer.valueOf(getContentString2())))
        {
            // A mismatch marks the sent message and skips the success event below.
            txMessage.setResponseAsExpected(false);
            return false;
        }

        // Injection happens only after the checksum check, so a mismatched reply never triggers
        // it.
        if (savePackInstructionSuccessPublisher == null) {
            IGuiceContext.instance().inject().injectMembers(this);
        }

        // Sent only when the checksum matched.
        savePackInstructionSuccessPublisher.send(serverMessage);
        return true;
    }
}
