/*
 * Sends GST and is answered by XST rather than by an ACK, so commandOf returns XST directly and
 * MessageDefinitions supplies the statistics reader. With the default option 0, grader 3 is sent
 * *GST00300# followed by CRLF.
 */
package za.co.pelbeto.messaging.client.graders;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;

/**
 * Asks a grader for its production statistics, which it answers with XST.
 */
@SendMessageDefinition(name = "Get Statistics", command = ServerCommands.GST, ackCommand = ServerCommands.XST)
public class GetStatistics extends TxMessage<GetStatistics, GetProductionStatisticsAcknowledgeImpl> {
    public GetStatistics() {
    }

    public GetStatistics(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber) {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand() {
        return ServerCommands.GST;
    }

    @Override
    public Set<ServerCommands> getAckCommand() {
        // onResponse accepts only XST frames that carry this message's grader number.
        return new HashSet<>(EnumSet.of(ServerCommands.XST));
    }

    @Override
    public GetProductionStatisticsAcknowledgeImpl simulateResponse() {
        // Built with no frame, the simulated reader holds only the grader number, and its totals
        // and counts stay null.
        return new GetProductionStatisticsAcknowledgeImpl(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
