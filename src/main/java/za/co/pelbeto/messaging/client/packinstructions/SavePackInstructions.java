/*
 * Describes the SPK request, option 1, that stores pack instructions on a grader, with ACK1 as its
 * only accepted reply; getCommand and getAckCommand return the same values the
 * SendMessageDefinition annotation names.
 */
package za.co.pelbeto.messaging.client.packinstructions;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.SavePackInstructionsAcknowledge;

/**
 * Saves pack instructions on a grader: the instruction file number and its content go as the
 * content strings. Answered by ACK1.
 */
@SendMessageDefinition(name = "Save Instructions", command = ServerCommands.SPK, option = 1, ackCommand = ServerCommands.ACK1)
public class SavePackInstructions extends TxMessage<SavePackInstructions, SavePackInstructionsAcknowledge>
{
    public SavePackInstructions()
    {
    }

    public SavePackInstructions(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber)
    {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.SPK;
    }

    @Override
    public Set<ServerCommands> getAckCommand()
    {
        // Built fresh on each call, so callers may change the returned set freely.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK1));
    }

    @Override
    public SavePackInstructionsAcknowledge simulateResponse()
    {
        // Makes the ACK1 reply with no raw text, linked to this request and carrying its grader
        // number, then returns what the reply's own simulateResponse gives.
        return new SavePackInstructionsAcknowledge(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
