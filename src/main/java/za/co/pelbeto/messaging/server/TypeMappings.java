/*
 * Declares the conversions from outgoing grader messages to TxMessageDTO, one at a time or a list
 * at once, and an update that takes a target message and a source message.
 */
package za.co.pelbeto.messaging.server;

import java.util.List;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.web.dto.tasks.TxMessageDTO;

/**
 * Maps the messages sent to the graders to the task list of the web client (TypeMappingsImpl).
 */
public interface TypeMappings
{
    TxMessageDTO toMessageDTO(TxMessage<?, ?> message);

    List<TxMessageDTO> toMessageDTOs(List<TxMessage<?, ?>> message);

    void update(TxMessage<?, ?> target, TxMessage<?, ?> message);
}
