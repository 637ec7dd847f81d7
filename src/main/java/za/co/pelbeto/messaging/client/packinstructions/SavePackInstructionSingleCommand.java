/*
 * Describes the SPS request, option 19, that stores one pack instruction on a grader, and ties it
 * to its ACK19 reply type. The overrides return the same command and ack as the
 * SendMessageDefinition annotation, and simulateResponse builds that reply locally for the same
 * grader.
 */
package za.co.pelbeto.messaging.client.packinstructions;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;

/**
 * Saves one pack instruction on a grader in a single frame: the instruction file number and its
 * content go as the content strings. Its ACK19 carries the checksum the grader computed, which
 * should be the expected checksum.
 */
@Getter
@Setter
@Accessors(chain = true)
@SendMessageDefinition(name = "Save Instruction", command = ServerCommands.SPS, option = 19, ackCommand = ServerCommands.ACK19)
public class SavePackInstructionSingleCommand extends TxMessage<SavePackInstructionSingleCommand, SavePackInstructionSingleCommandAcknowledge>
{
    /**
     * Reached only through the Lombok chained getter and setter; nothing in this class writes it
     * into the frame.
     */
    private Integer expectedChecksum;

    public SavePackInstructionSingleCommand()
    {
    }

    public SavePackInstructionSingleCommand(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort,
                                            Integer serverNumber)
    {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.SPS;
    }

    @Override
    public Set<ServerCommands> getAckCommand()
    {
        // A new mutable set on every call, so a caller that edits it changes no other caller's
        // copy.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK19));
    }

    @Override
    public SavePackInstructionSingleCommandAcknowledge simulateResponse()
    {
        // The reply gets no raw text and this request as its source, and takes this grader number
        // so the simulated answer belongs to the same grader.
        return new SavePackInstructionSingleCommandAcknowledge(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
