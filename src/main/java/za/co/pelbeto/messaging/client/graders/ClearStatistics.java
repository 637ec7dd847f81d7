/*
 * Sends CLS to a grader and waits for ACK4. The option picks what is cleared and defaults to 0
 * from the annotation. For grader 5 with option 11 the frame is *CLS00511# followed by CRLF.
 */
package za.co.pelbeto.messaging.client.graders;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.ClearStatisticsAcknowledge;

/**
 * Clears what its option names on a grader: 0 the statistics, 1 the pack instructions, 6 the UIDs,
 * 7 the buffer, 10 the images, 11 the session. Answered by ACK4.
 */
@SendMessageDefinition(name = "Clear", command = ServerCommands.CLS, ackCommand = ServerCommands.ACK4)
public class ClearStatistics<J extends ClearStatistics<J>> extends TxMessage<J, ClearStatisticsAcknowledge> {
    public ClearStatistics() {
    }

    public ClearStatistics(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber) {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand() {
        return ServerCommands.CLS;
    }

    @Override
    public Set<ServerCommands> getAckCommand() {
        // A new mutable set is made on every call, so a caller that changes it affects nothing
        // else.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK4));
    }

    @Override
    public ClearStatisticsAcknowledge simulateResponse() {
        // The reader gets no frame, so acknowledge skips parsing. It takes this message's grader
        // number, so it stands as this grader's answer.
        return new ClearStatisticsAcknowledge(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
