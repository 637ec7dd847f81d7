/*
 * Models the ACK27 reply to SetPackInstructionImages; the public constructor binds it to that
 * request and sets option 27, in step with the ACK27 command it reports and is registered to
 * receive.
 */
package za.co.pelbeto.messaging.client.responses;

import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.AckMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.packinstructions.SetPackInstructionImages;

/**
 * Received from a grader once it has set the images of a product.
 */
@ReceiveMessageDefinition(ServerCommands.ACK27)
public class SetPackInstructionImagesAcknowledge extends AckMessage<SetPackInstructionImagesAcknowledge>
{
    SetPackInstructionImagesAcknowledge()
    {
    }

    public SetPackInstructionImagesAcknowledge(String message, SetPackInstructionImages txMessage)
    {
        super(message, txMessage);
        // Kept equal to the number in ACK27 so option and command agree.
        setOption(27);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK27;
    }
}
