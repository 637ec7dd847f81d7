/*
 * Builds the STD command that sends seven weights to a grader and expects an ACK17 reply. Callers
 * set weight1 to weight7 with chained setters and then call generateMessage. That method runs the
 * TxMessage setup, assigns an id, builds the wire string and keeps it as the payload. Each weight
 * goes through toDecimalNoPointer before the parts are joined in a fixed order, and
 * simulateResponse can fabricate the matching acknowledgement, which carries this message's grader
 * number and port.
 */
package za.co.pelbeto.messaging.client.packinstructions;

import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.SetStandardWeightsAcknowledge;

/**
 * Sets the weights for the grader
 */
@SendMessageDefinition(
        name = "Set Weights",
        command = ServerCommands.STD,
        option = 00,
        ackCommand = ServerCommands.ACK17,
        firmware = {
                GraderFirmwareVersions.V1_1_09,
                GraderFirmwareVersions.V1_1_11,
                GraderFirmwareVersions.V1_1_15,
                GraderFirmwareVersions.V1_1_16,
                GraderFirmwareVersions.V1_1_17
        }
)
public class SetStandardizedWeights extends TxMessage<SetStandardizedWeights, SetStandardWeightsAcknowledge>
{
    // All seven weights must be non-null when validated; the wire layout fixes their count and
    // order, with weight1 first.
    @NotNull
    private Double weight1;
    @NotNull
    private Double weight2;
    @NotNull
    private Double weight3;
    @NotNull
    private Double weight4;
    @NotNull
    private Double weight5;
    @NotNull
    private Double weight6;
    @NotNull
    private Double weight7;

    // TxMessage settings come from the implicit no-argument super constructor, and all weights
    // start null.
    public SetStandardizedWeights()
    {

    }

    // Passes delay, retry, timeout, remaining tries, port and server number straight to TxMessage.
    public SetStandardizedWeights(Integer assignedDelay,
                                     Double assignedRetry,
                                     Integer assignedTimeout,
                                     Double remainingTries,
                                     Integer comPort,
                                     Integer serverNumber)
    {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public String generateMessage()
    {
        super.generateMessage();

        setId(generateId());

        String wireMessage = buildWireMessage();

        // The stored payload and the returned text are one string, so what is sent matches what is
        // recorded.
        setPayload(wireMessage);

        return wireMessage;
    }

    @Override
    protected String buildWireMessage()
    {
        // Parts are joined without separators in this order: start char, command, grader, option,
        // the seven converted weights, checksum and sentinel. No time, date or line ending is
        // appended, so the grader finds each weight only by its position and width.
        return
                getStartChar()+
                getCommand()+
                getGraderString()+
                MessageFormats.optionsNumberFormat.format(getOption())+
                toDecimalNoPointer(weight1) +
                toDecimalNoPointer(weight2) +
                toDecimalNoPointer(weight3) +
                toDecimalNoPointer(weight4) +
                toDecimalNoPointer(weight5) +
                toDecimalNoPointer(weight6) +
                toDecimalNoPointer(weight7) +
                getChkSum() +
                getSentinel();
    }


    @Override
    public Integer getOption()
    {
        // Fixed at 2 whatever the object's state, so every weights message carries the same
        // option.
        return 2;
    }

    @Override
    protected String getChkSum()
    {
        // Always the fixed text CHKSUM, so every weights message has the same checksum field.
        return "CHKSUM";
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.STD;
    }

    @Override
    public Set<ServerCommands> getAckCommand()
    {
        // A fresh mutable set is returned on each call, so edits by one caller do not reach the
        // next.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK17));
    }

    @Override
    public SetStandardWeightsAcknowledge simulateResponse()
    {
        // The fabricated ACK17 has no raw message and copies both the grader number and the com
        // port from this request; the result is whatever its own simulateResponse returns.
        return
          new SetStandardWeightsAcknowledge(null, this)
                  .setGraderNumber(getGraderNumber())
                  .setComPort(getComPort())
                  .simulateResponse();
    }

    public Double getWeight1()
    {
        return weight1;
    }

    // Setters return this for chaining, e.g. new
    // SetStandardizedWeights().setWeight1(1.0).setWeight2(2.0), and so on through setWeight7.
    public SetStandardizedWeights setWeight1(Double weight1)
    {
        this.weight1 = weight1;
        return this;
    }

    public Double getWeight2()
    {
        return weight2;
    }

    public SetStandardizedWeights setWeight2(Double weight2)
    {
        this.weight2 = weight2;
        return this;
    }

    public Double getWeight3()
    {
        return weight3;
    }

    public SetStandardizedWeights setWeight3(Double weight3)
    {
        this.weight3 = weight3;
        return this;
    }

    public Double getWeight4()
    {
        return weight4;
    }

    public SetStandardizedWeights setWeight4(Double weight4)
    {
        this.weight4 = weight4;
        return this;
    }

    public Double getWeight5()
    {
        return weight5;
    }

    public SetStandardizedWeights setWeight5(Double weight5)
    {
        this.weight5 = weight5;
        return this;
    }

    public Double getWeight6()
    {
        return weight6;
    }

    public SetStandardizedWeights setWeight6(Double weight6)
    {
        this.weight6 = weight6;
        return this;
    }

    public Double getWeight7()
    {
        return weight7;
    }

    public SetStandardizedWeights setWeight7(Double weight7)
    {
        this.weight7 = weight7;
        return this;
    }
}
