/*
 * Turns COM port status changes for grader server ports into status-update events for the
 * ComPortStatusUpdate publisher. It remembers the last published status per port number and only
 * publishes when a port's new status differs from it. Each event carries the new status, the
 * connection, the server number that ComPortQueueLoader recorded for the port, and the system's
 * farm, packing shed and session ids. Status changes on other port types, such as scanners, are
 * only traced.
 */
package za.co.pelbeto.messaging.server.receivers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.vertx.VertxEventPublisher;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

/**
 * Listens for changes to the status of the COM port
 */
@Log4j2
public class ComPortStatusChangeListener implements IComPortStatusChanged<ComPortStatusChangeListener>, IUWESystem
{
    /**
     * Last status published per COM port number; it is static, so all instances share it.
     */
    private static final Map<Integer, ComPortStatus> statuses = new HashMap<>();
    
    @Inject
    @Named("ComPortStatusUpdate")
    private VertxEventPublisher<UWEServerMessage> comPortQueuePublisher;
    
    @Override
    public void onComPortStatusChanged(ComPortConnection<?> comPortConnection, ComPortStatus oldStatus, ComPortStatus newStatus)
    {
        if (ComPortType.deviceServerSim.contains(comPortConnection.getComPortType()))
        {
            // A port seen for the first time is seeded as Offline. For example, if port 5 first
            // reports Online, it differs from the seed and is published, while a first report of
            // Offline is suppressed.
            if (!statuses.containsKey(comPortConnection.getComPort()))
            {
                statuses.put(comPortConnection.getComPort(), ComPortStatus.Offline);
            }
            // Repeated reports of the same status are dropped here, so each event marks a real
            // transition.
            if (!statuses.get(comPortConnection.getComPort())
                         .equals(newStatus))
            {
                // The status is recorded before publishing, so if the send below fails, that
                // status is not retried on the next identical report.
                statuses.put(comPortConnection.getComPort(), newStatus);
                log.debug("🔍 Updating grader server com port [ {}", comPortConnection.getComPort() + "] to status [" + newStatus + "]");
                
                UWEServerMessage serverMessage = new UWEServerMessage();
                serverMessage.getData().put("newStatus", newStatus.toString());
                serverMessage.getData().put("connection", comPortConnection);
                // This is null when the port was registered without a server number or has since
                // been stopped.
                serverMessage.getData().put("serverNumber", ComPortQueueLoader.getComPortToServerNumber().get(comPortConnection.getComPort()));
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                
               // Publish failures are logged and swallowed, so the caller never sees them.
               try{comPortQueuePublisher.send(serverMessage);
            } catch(Throwable t) {
                log.error("❌ Cannot publish status update",t);
            }
            }
            
        } else
        {   // scanner.
            log.trace("Performing status update for Scanner COM port: {}", comPortConnection.getComPort());
        }
        
        
    }
}
