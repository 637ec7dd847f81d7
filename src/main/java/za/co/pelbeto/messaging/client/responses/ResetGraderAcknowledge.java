/*
 * Models the ACK15 frame a grader returns after a ResetGrader request; the command it reports and
 * the option its public constructor sets both carry 15.
 */
package za.co.pelbeto.messaging.client.responses;

import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.AckMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.ResetGrader;

/**
 * Received from a grader once it restarts on a ResetGrader.
 */
@ReceiveMessageDefinition(ServerCommands.ACK15)
public class ResetGraderAcknowledge extends AckMessage<ResetGraderAcknowledge>
{
    ResetGraderAcknowledge()
    {
    }

    public ResetGraderAcknowledge(String message, ResetGrader txMessage)
    {
        super(message, txMessage);
        // Option 15 mirrors the 15 in ACK15, which getCommand reports for this reply.
        setOption(15);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK15;
    }
}
