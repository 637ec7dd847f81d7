/*
 * Sends GFI with option 7 from its annotation, so for grader 2 the frame starts *GFI00207 and
 * content string 1 follows. An ACK7 from the same grader answers it through the file-information
 * reader. Setters chain, and imageChecksum is held alongside the base fields.
 */
package za.co.pelbeto.messaging.client.graders;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.GetFileInformationAcknowledge;

/**
 * Asks a grader for the information of the image file named in content string 1; its ACK7 carries
 * the checksum the grader holds, which must be the image checksum.
 */
@Getter
@Setter
@Accessors(chain = true)
@SendMessageDefinition(name = "File Information", command = ServerCommands.GFI, option = 7, ackCommand = ServerCommands.ACK7)
public class VerifyFileInformation extends TxMessage<VerifyFileInformation, GetFileInformationAcknowledge> {
    /**
     * Field visibility puts this in the JSON form together with the base fields.
     */
    private Integer imageChecksum;

    public VerifyFileInformation() {
    }

    public VerifyFileInformation(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber) {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand() {
        return ServerCommands.GFI;
    }

    @Override
    public Set<ServerCommands> getAckCommand() {
        // Only ACK7 counts as an answer. Other acknowledgements from the grader are ignored.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK7));
    }

    @Override
    public GetFileInformationAcknowledge simulateResponse() {
        // No frame is given, so the reader holds only the grader number.
        return new GetFileInformationAcknowledge(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
