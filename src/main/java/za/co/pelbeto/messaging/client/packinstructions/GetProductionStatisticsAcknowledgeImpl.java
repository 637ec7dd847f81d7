/*
 * Reads a grader's XST frame into six totals and six counts. Once the frame answers a
 * GetStatistics, the reader publishes itself on the SessionUpdate channel as an XstReceived
 * session action, with the system's farm, packshed and session ids. TxMessage.onResponse creates
 * it through MessageDefinitions, parses it, then calls acknowledge, which parses again before
 * sending.
 */
package za.co.pelbeto.messaging.client.packinstructions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.GetStatistics;

/**
 * A grader's production statistics (XST), its answer to GetStatistics: after the grader number,
 * for the products 0 to 4 and then the waste, the total weight ("0000.000") and the count (5
 * digits). Each is published to the session as XstReceived.
 */
@ReceiveMessageDefinition(ServerCommands.XST)
public class GetProductionStatisticsAcknowledgeImpl extends RxMessage<GetProductionStatisticsAcknowledgeImpl>
{
    /**
     * Each slot is an eight-character total and a five-character count, 13 characters in all.
     */
    private static final int TOTAL = 8;
    private static final int COUNT = 5;

    /**
     * Present when the injector made the reader. Otherwise acknowledge injects it.
     */
    @Inject
    @Named("SessionUpdate")
    @JsonIgnore
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    /**
     * Slot 5 is the waste. Every slot stays null until deconstructMessage fills it.
     */
    private final Double[] totals = new Double[6];
    private final Integer[] counts = new Integer[6];

    public GetProductionStatisticsAcknowledgeImpl()
    {
    }

    public GetProductionStatisticsAcknowledgeImpl(String message, GetStatistics txMessage)
    {
        super(message, txMessage);
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.XST;
    }

    @Override
    public void deconstructMessage(String message) throws Exception
    {
        // The base sets the grader number and the content strings, and then the slots are read
        // from the same body.
        super.deconstructMessage(message);
        String body = body(message);
        // Slot 0 starts after the six characters of command and grader number, at 6, and slot 5
        // ends at 84, so a shorter body throws. For a body of XST012 followed by 0012.500 and
        // 00034, slot 0 holds 12.5 and 34.
        for (int slot = 0, at = 6; slot < 6; slot++, at += TOTAL + COUNT)
        {
            totals[slot] = Double.valueOf(body.substring(at, at + TOTAL));
            counts[slot] = Integer.valueOf(body.substring(at + TOTAL, at + TOTAL + COUNT));
        }
    }

    @Override
    public boolean acknowledge(TxMessage<?, ?> txMessage, String message) throws Exception
    {
        // Sets the sent message and the port, and parses the frame again.
        super.acknowledge(txMessage, message);
        // A reader built with new, as in simulateResponse, has no publisher until its members are
        // injected here.
        if (sessionUpdatePublisher == null)
        {
            IGuiceContext.instance().inject().injectMembers(this);
        }
        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());
        // The data carries the reader itself, with its totals and counts, together with the grader
        // number.
        serverMessage.getData().put("message", this);
        serverMessage.getData().put("graderNumber", getGraderNumber());
        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(serverMessage);
        sia.setSessionAction(SessionAction.XstReceived);
        // Returns true after sending, so onResponse counts an XST from the same grader as the
        // answer.
        sessionUpdatePublisher.send(sia);
        return true;
    }

    public Double getProduct0Total()
    {
        return totals[0];
    }

    public Double getProduct1Total()
    {
        return totals[1];
    }

    public Double getProduct2Total()
    {
        return totals[2];
    }

    public Double getProduct3Total()
    {
        return totals[3];
    }

    public Double getProduct4Total()
    {
        return totals[4];
    }

    public Double getWasteTotal()
    {
        return totals[5];
    }

    public Integer getProduct0Count()
    {
        return counts[0];
    }

    public Integer getProduct1Count()
    {
        return counts[1];
    }

    public Integer getProduct2Count()
    {
        return counts[2];
    }

    public Integer getProduct3Count()
    {
        return counts[3];
    }

    public Integer getProduct4Count()
    {
        return counts[4];
    }

    public Integer getWasteCount()
    {
        return counts[5];
    }
}
