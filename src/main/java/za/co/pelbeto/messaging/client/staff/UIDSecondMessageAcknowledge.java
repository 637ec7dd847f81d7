/*
 * Handles the register's UID reply: once the base acknowledgement has run, it packs itself, its
 * COM port and the system's farm, shed and session ids into a UWEServerMessage and publishes that.
 */
package za.co.pelbeto.messaging.client.staff;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * The register's answer (UID) to a staff member saved to it: the staff number as content string 1
 * and the tag's hex digits as content string 2. Sent on to the UIDListener with the COM port it
 * came from.
 */
@ReceiveMessageDefinition(ServerCommands.UID)
public class UIDSecondMessageAcknowledge extends RxMessage<UIDSecondMessageAcknowledge>
{
    /**
     * The name selects the UIDListener publisher binding; JsonIgnore keeps the publisher out of
     * the message's JSON.
     */
    @Inject
    @Named("UIDListener")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> uidListenerPublisher;

    public UIDSecondMessageAcknowledge()
    {
    }

    public UIDSecondMessageAcknowledge(String message, SaveStaffToRegisterMessage txMessage)
    {
        super(message, txMessage);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.UID;
    }

    @Override
    public boolean acknowledge(TxMessage<?, ?> txMessage, String message) throws Exception
    {
        // The base step runs first and its result is ignored; this method answers true whenever
        // the publish call returns.
        super.acknowledge(txMessage, message);
        if (uidListenerPublisher == null)
        {
            // An instance made without Guice, for example through the no-arg constructor, gets its
            // publisher injected here on first use.
            IGuiceContext.instance().inject().injectMembers(this);
        }
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());
        // The whole reply object goes along, so its staff number and tag digits travel with it.
        serverMessage.getData().put("message", this);
        serverMessage.getData().put("comPort", getComPort());
        uidListenerPublisher.send(serverMessage);
        return true;
    }
}
