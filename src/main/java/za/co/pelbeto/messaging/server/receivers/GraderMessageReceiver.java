/*
 * Forwards text read from grader server COM ports to the MessageReceived publisher. Each message
 * is tagged with its port number and the system's farm, packing shed and session ids. Blank text,
 * text with characters outside a small allowed set, and messages from other port types are dropped
 * silently.
 */
package za.co.pelbeto.messaging.server.receivers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.vertx.VertxEventPublisher;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
/**
 * Publishes messages received from grader server COM ports
 */
public class GraderMessageReceiver implements IReceiveMessage<GraderMessageReceiver>, IUWESystem
{
    @Inject
    @Named("MessageReceived")
    private VertxEventPublisher<UWEServerMessage> queueService;
    
    @Override
    public void receiveMessage(String message, ComPortConnection<?> comPortConnection)
    {
        // Every failure, including one from the publisher, is caught and logged, so the serial
        // read path never gets an exception back.
        try
        {
            // Drops null, empty and whitespace-only messages.
            if (Strings.isNullOrEmpty(message) || Strings.isNullOrEmpty(message.trim().strip()))
            {
                return;
            }
            // The whole message must consist of letters, digits, '*', '#', '.' or '-'. For
            // example, "G1*23#" passes, while "G1 23" or any text with a line break is dropped.
            if (!message.matches("[A-Za-z0-9*#\\.\\-]+"))
            {
                return;
           }
            // Only grader server port types are published; all other types fall through and
            // nothing is sent.
            if (ComPortType.deviceServerSim.contains(comPortConnection.getComPortType()))
            {
                log.trace("📨 Received message from COM port: {}", comPortConnection.getComPort());
                UWEServerMessage serverMessage = new UWEServerMessage();
                // The payload is the port number, a space, "||" and then the message, so port 3
                // and "AB12" give "3 ||AB12".
                serverMessage.getData().put("messageParts", comPortConnection.getComPort() + " ||" + message);
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                queueService.send(serverMessage);
                log.trace("📤 Published message to queue service");
            }
        } catch (Throwable T)
        {
            log.error("❌ Error in graderMessageReceiver",  T);
        }
    }
}
