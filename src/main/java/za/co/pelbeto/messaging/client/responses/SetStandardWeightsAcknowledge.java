/*
 * Models the ACK17 reply to SetStandardizedWeights; the public constructor binds it to that
 * request and sets option 17, matching the ACK17 command it reports and is registered to receive.
 */
package za.co.pelbeto.messaging.client.responses;

import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.AckMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.packinstructions.SetStandardizedWeights;

/**
 * Received from a grader once it has set the standard weights.
 */
@ReceiveMessageDefinition(ServerCommands.ACK17)
public class SetStandardWeightsAcknowledge extends AckMessage<SetStandardWeightsAcknowledge>
{
    SetStandardWeightsAcknowledge()
    {
    }

    public SetStandardWeightsAcknowledge(String message, SetStandardizedWeights txMessage)
    {
        super(message, txMessage);
        // Kept equal to the number in ACK17 so option and command agree.
        setOption(17);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK17;
    }
}
