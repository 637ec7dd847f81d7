/*
 * Handles a grader's ACK4 reply to a clear request and announces which clear finished. acknowledge
 * runs the RxMessage handling and marks the grader update message with lastClsTime. It then picks
 * one of six named Vert.x publishers from the option of the request that was sent. Option 0 from a
 * ClearStatistics request also sends a session action that resets the station running values. The
 * publishers are Guice-injected fields, filled on first use when the instance was built without
 * injection.
 */
package za.co.pelbeto.messaging.client.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.ClearStatistics;

@Log4j2
@ReceiveMessageDefinition(ServerCommands.ACK4)
public class ClearStatisticsAcknowledge extends RxMessage<ClearStatisticsAcknowledge>
{
    /**
     * One publisher per clear kind, each bound by name, so the name must match a registered
     * binding; JsonIgnore keeps these fields out of serialised messages.
     */
    @Inject
    @Named("ClearBufferSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearBufferSuccessPublisher;

    @Inject
    @Named("ClearUIDSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearUIDSuccessPublisher;

    @Inject
    @Named("ClearImagesSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearImagesSuccessPublisher;

    @Inject
    @Named("ClearStatisticsSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearStatisticsSuccessPublisher;

    @Inject
    @Named("ClearPackInstructionsSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearPackInstructionsSuccessPublisher;

    @Inject
    @Named("ClearSessionSuccess")
    @JsonIgnore
    private VertxEventPublisher<UWEServerMessage> clearSessionSuccessPublisher;

    /**
     * Carries session actions rather than plain server messages; only the statistics-clear branch
     * sends on it.
     */
    @Inject
    @Named("SessionUpdate")
    @JsonIgnore
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;


    ClearStatisticsAcknowledge()
    {
    }

    /**
     * Option 4 marks this reply.
     */
    public ClearStatisticsAcknowledge(String message, ClearStatistics<?> txMessage)
    {
        super(message, txMessage);
        setOption(4);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK4;
    }


    @Override
    public boolean acknowledge(TxMessage<?, ?> txMessage, String message) throws Exception
    {
        super.acknowledge(txMessage, message);
        // This message feeds only the session action built below, with farm, packshed and session
        // ids plus the grader number.
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());

        serverMessage.getData().put("originalMessage", this);
        serverMessage.getData().put("message", this);
        serverMessage.getData().put("graderNumber", getGraderNumber());

        // Built before the branch, but sent only on the statistics-clear path, where its session
        // action is set first.
        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(serverMessage);



        // injectMembers fills every @Inject field at once, so checking one publisher shows whether
        // this instance was injected.
        if (clearSessionSuccessPublisher == null) {
            IGuiceContext.instance().inject().injectMembers(this);
        }

        getGraderUpdateServerMessage().getData().put("lastClsTime", "true");

        //Message published to the listener matching the cleared option
        UWEServerMessage msgToPublish = new UWEServerMessage();
        msgToPublish.setFarmId(getSystemFarmId());
        msgToPublish.setPackshedId(getSystemPackingShedId());
        msgToPublish.setPackingSessionId(getSystemPackingSessionId());
        msgToPublish.getData().put("message", this);

        // The branches are exclusive and checked in order: 7 buffer, 6 UID, 10 images, 0
        // statistics, 1 pack instructions, 11 session. Any other option publishes nothing, and the
        // method still returns true.
        if (txMessage.getOption().equals(7))
            clearBufferSuccessPublisher.send(msgToPublish);
        else if (txMessage.getOption().equals(6))
            clearUIDSuccessPublisher.send(msgToPublish);
        else if (txMessage.getOption().equals(10))
            clearImagesSuccessPublisher.send(msgToPublish);
        else if (txMessage.getOption().equals(0) && txMessage.getClass().equals(ClearStatistics.class))
        {
            clearStatisticsSuccessPublisher.send(msgToPublish);
            getGraderUpdateServerMessage().getData().put("lastClsTime", "true");

            serverMessage.getData().put("graderNumber", getGraderNumber());
            // The action is set before sending so that listeners receive the reset instruction.
            sia.setSessionAction(SessionAction.ResetStationRunningValues);
            // The logged station is the grader number minus one, e.g. grader 3 is logged as
            // station 2.
            System.out.println("Resetting station XST running values to 0 for station - " + (getGraderNumber() - 1));

            sessionUpdatePublisher.send(sia);
        }
        else if (txMessage.getOption().equals(1))
            clearPackInstructionsSuccessPublisher.send(msgToPublish);
        else if (txMessage.getOption().equals(11))
            clearSessionSuccessPublisher.send(msgToPublish);

        return true;

    }
}
