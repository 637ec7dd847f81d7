/*
 * Handles a grader's ACK7 reply to a VerifyFileInformation request by checking the image checksum
 * the grader reports against the one the request expected. A match is logged and published on the
 * VerifyFileInformation channel. A mismatch is logged and marks the request as not answered as
 * expected. equals and hashCode extend the base versions with the first content string.
 */
package za.co.pelbeto.messaging.client.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.ReceiveMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.graders.VerifyFileInformation;

@Log4j2
@ReceiveMessageDefinition(ServerCommands.ACK7)
public class GetFileInformationAcknowledge extends RxMessage<GetFileInformationAcknowledge>
{
    @Inject
    @JsonIgnore
    @Named("VerifyFileInformation")
    private VertxEventPublisher<UWEServerMessage> verifyFileInformationPublisher;

    GetFileInformationAcknowledge()
    {
    }

    /**
     * Option 7 marks this reply.
     */
    public GetFileInformationAcknowledge(String message, VerifyFileInformation txMessage)
    {
        super(message, txMessage);
        setOption(7);
    }



    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.ACK7;
    }


    //compares the grader's image checksum with the expected one and publishes it when valid
    @Override
    public synchronized boolean acknowledge(TxMessage<?, ?> txMessage, String message) throws Exception
    {
        super.acknowledge(txMessage, message);

        UWEServerMessage serverMessage = new UWEServerMessage();
        serverMessage.setFarmId(getSystemFarmId());
        serverMessage.setPackshedId(getSystemPackingShedId());
        serverMessage.setPackingSessionId(getSystemPackingSessionId());


        // With no request there is nothing to compare, so nothing is published and the method
        // still returns true.
        if (txMessage != null)
        {
            VerifyFileInformation oMessage = (VerifyFileInformation) txMessage;
            serverMessage.getData().put("message", this);
            int graderNumber = getGraderNumber();

            if (this.verifyFileInformationPublisher == null)
            {
                IGuiceContext.instance().inject().injectMembers(this);
            }
            // getContentString2 must parse as an int, or NumberFormatException leaves acknowledge.
            // E.g. grader text "1234" matches only an expected checksum of 1234.
            if (!Integer.valueOf(getContentString2()).equals(oMessage.getImageChecksum()))
            {
                log.error("Image checksum {} from grader does not match expected checksum {} for grader {}",
                        getContentString2(),
                        oMessage.getImageChecksum(),
                        graderNumber);
                System.out.println(oMessage);
                // The method still returns true on a mismatch; the failure shows only in this flag
                // on the request.
                txMessage.setResponseAsExpected(false);
            }
            else
            {
                log.info("Image checksum {} valid for grader {}", oMessage.getImageChecksum(), graderNumber);
                verifyFileInformationPublisher.send(serverMessage);

            }
         }

        return true;
    }
    @Override
    public boolean equals(Object o)
    {
        // The cast is reached only after super.equals returns true; two replies with different
        // first content strings are unequal.
        return super.equals(o) &&
               getContentString1().equals(((RxMessage) o).getContentString1());
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode gives 0 for a null string, and the added field is the same one equals
        // compares, so the two stay consistent.
        return super.hashCode() + Objects.hashCode(getContentString1());
    }
}
