/*
 * Copies message state between TxMessage objects and into TxMessageDTO objects. toMessageDTO
 * builds a fresh DTO from one message, toMessageDTOs applies it to each element of a list, and
 * update overwrites an existing message with another message's values. Boxed scalar values are
 * copied into the DTO only when non-null, while update copies every scalar as is, nulls included.
 * Collection-valued members are filled through the collections the getters return, so a receiving
 * collection that comes back null is skipped rather than created.
 */
package za.co.pelbeto.messaging.server;

import java.util.ArrayList;
import java.util.List;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.web.dto.tasks.TxMessageDTO;

public class TypeMappingsImpl implements TypeMappings
{
	@Override
	public TxMessageDTO toMessageDTO(TxMessage<?, ?> message)
	{
		// A null message yields a null DTO rather than an empty one, so callers must null-check
		// the result.
		if (message == null)
		{
			return null;
		}

		TxMessageDTO txMessageDTO = new TxMessageDTO();

		txMessageDTO.setId(message.getId());
		// Null boxed values are skipped so the DTO keeps whatever default its constructor gave
		// those fields; for example a message with no assigned delay leaves the DTO's delay
		// untouched.
		if (message.getAssignedDelay() != null)
		{
			txMessageDTO.setAssignedDelay(message.getAssignedDelay());
		}
		if (message.getAssignedRetry() != null)
		{
			txMessageDTO.setAssignedRetry(message.getAssignedRetry());
		}
		if (message.getAssignedTimeout() != null)
		{
			txMessageDTO.setAssignedTimeout(message.getAssignedTimeout());
		}
		if (message.getRemainingTries() != null)
		{
			txMessageDTO.setRemainingTries(message.getRemainingTries());
		}
		txMessageDTO.setReceived(message.isReceived());
		txMessageDTO.setCompleted(message.isCompleted());
		if (message.getSendOrder() != null)
		{
			txMessageDTO.setSendOrder(message.getSendOrder());
		}
		txMessageDTO.setInProgress(message.isInProgress());
		txMessageDTO.setWaitingForTimeout(message.isWaitingForTimeout());
		txMessageDTO.setErrored(message.isErrored());
		txMessageDTO.setResponseAsExpected(message.isResponseAsExpected());
		txMessageDTO.setFriendlyName(message.getFriendlyName());
		if (message.getServerNumber() != null)
		{
			txMessageDTO.setServerNumber(message.getServerNumber());
		}
		txMessageDTO.setPercentage(message.getPercentage());
		// The DTO is new, so its collections start with whatever its constructor put there and are
		// appended to without clearing. If the DTO's getter returns null, the source entries are
		// dropped, and a null source collection leaves the DTO's collection as it was.
		if (txMessageDTO.getAllImportAnnotations() != null)
		{
			var in = message.getAllImportAnnotations();
			if (in != null)
			{
				txMessageDTO.getAllImportAnnotations()
				            .addAll(in);
			}
		}
		if (txMessageDTO.getAllFields() != null)
		{
			var in = message.getAllFields();
			if (in != null)
			{
				txMessageDTO.getAllFields()
				            .addAll(in);
			}
		}
		if (txMessageDTO.getAllConstructorParameters() != null)
		{
			var in = message.getAllConstructorParameters();
			if (in != null)
			{
				txMessageDTO.getAllConstructorParameters()
				            .addAll(in);
			}
		}
		if (txMessageDTO.getAllConstructorBodies() != null)
		{
			var in = message.getAllConstructorBodies();
			if (in != null)
			{
				txMessageDTO.getAllConstructorBodies()
				            .addAll(in);
			}
		}
		if (txMessageDTO.getAllSignals() != null)
		{
			var in = message.getAllSignals();
			if (in != null)
			{
				txMessageDTO.getAllSignals()
				            .addAll(in);
			}
		}
		if (txMessageDTO.getComponentReferences() != null)
		{
			var in = message.getComponentReferences();
			if (in != null)
			{
				txMessageDTO.getComponentReferences()
				            .addAll(in);
			}
		}

		return txMessageDTO;
	}

	@Override
	public List<TxMessageDTO> toMessageDTOs(List<TxMessage<?, ?>> message)
	{
		// Null input maps to null output. The result keeps the input's size and order, and a null
		// element becomes a null entry because toMessageDTO returns null for it.
		if (message == null)
		{
			return null;
		}

		List<TxMessageDTO> list = new ArrayList<TxMessageDTO>(message.size());
		for (TxMessage<?, ?> txMessage : message)
		{
			list.add(toMessageDTO(txMessage));
		}

		return list;
	}

	/**
	 * Overwrites target with message's state in place. Target must be non-null because every step
	 * dereferences it, while a null message leaves target unchanged.
	 */
	@Override
	public void update(TxMessage<?, ?> target, TxMessage<?, ?> message)
	{
		if (message == null)
		{
			return;
		}

		// Unlike toMessageDTO, scalars here are copied even when null, so a null field in message
		// clears the matching field in target.
		target.setAlwaysSucceed(message.isAlwaysSucceed());

		target.setId(message.getId());

		target.setTitle(message.getTitle());

		target.setFriendlyName(message.getFriendlyName());

		target.setPayload(message.getPayload());

		target.setConfig(message.getConfig());

		target.setMessageSupplier(message.getMessageSupplier());

		target.setMessageByAttemptSupplier(message.getMessageByAttemptSupplier());

		target.setCommand(message.getCommand());

		target.setGraderNumber(message.getGraderNumber());

		target.setCreatedOn(message.getCreatedOn());

		target.setComPort(message.getComPort());

		target.setOption(message.getOption());

		target.setContentString1(message.getContentString1());

		target.setContentString2(message.getContentString2());

		target.setMessageTimeString(message.getMessageTimeString());

		target.setMessageDateString(message.getMessageDateString());

		target.setAssignedDelay(message.getAssignedDelay());

		target.setAssignedRetry(message.getAssignedRetry());

		target.setAssignedTimeout(message.getAssignedTimeout());

		target.setRequiresUpdate(message.isRequiresUpdate());

		target.setReceived(message.isReceived());

		target.setCompleted(message.isCompleted());

		target.setSendOrder(message.getSendOrder());

		target.setInProgress(message.isInProgress());

		target.setApplyInterceptors(message.isApplyInterceptors());

		target.setServerNumber(message.getServerNumber());

		target.setWaitingForTimeout(message.isWaitingForTimeout());

		target.setErrored(message.isErrored());

		target.setMessageStatus(message.getMessageStatus());

		target.setResponseAsExpected(message.isResponseAsExpected());

		target.setUpdateTimeStampsOnSend(message.isUpdateTimeStampsOnSend());

		target.setPriority(message.isPriority());

		target.setTries(message.getTries());

		// Each collection is cleared before refilling, so target ends with exactly message's
		// entries rather than a union. For example, target signals [a, b] and message signals [c]
		// give [c], and a null source collection leaves target's collection empty rather than
		// unchanged.
		if (target.getAllImportAnnotations() != null)
		{
			target.getAllImportAnnotations()
			      .clear();

			var in = message.getAllImportAnnotations();
			if (in != null)
			{
				target.getAllImportAnnotations()
				      .addAll(in);
			}
		}
		if (target.getAllFields() != null)
		{
			target.getAllFields()
			      .clear();

			var in = message.getAllFields();
			if (in != null)
			{
				target.getAllFields()
				      .addAll(in);
			}
		}
		if (target.getAllConstructorParameters() != null)
		{
			target.getAllConstructorParameters()
			      .clear();

			var in = message.getAllConstructorParameters();
			if (in != null)
			{
				target.getAllConstructorParameters()
				      .addAll(in);
			}
		}
		if (target.getAllConstructorBodies() != null)
		{
			target.getAllConstructorBodies()
			      .clear();

			var in = message.getAllConstructorBodies();
			if (in != null)
			{
				target.getAllConstructorBodies()
				      .addAll(in);
			}
		}
		if (target.getAllSignals() != null)
		{
			target.getAllSignals()
			      .clear();

			var in = message.getAllSignals();
			if (in != null)
			{
				target.getAllSignals()
				      .addAll(in);
			}
		}
		if (target.getComponentReferences() != null)
		{
			target.getComponentReferences()
			      .clear();

			var in = message.getComponentReferences();
			if (in != null)
			{
				target.getComponentReferences()
				      .addAll(in);
			}
		}
		// The acknowledgement command is copied the same way here, but toMessageDTO does not carry
		// it into the DTO.
		if (target.getAckCommand() != null)
		{
			target.getAckCommand()
			      .clear();

			var in = message.getAckCommand();
			if (in != null)
			{
				target.getAckCommand()
				      .addAll(in);
			}
		}
	}
}
