/*
 * Builds the SPI command that sends a grader a product number and three image indices, each
 * limited to 0–4 by validation annotations. Callers fill the fields with chained setters and then
 * call generateMessage. That method runs the TxMessage setup, assigns an id, assembles the wire
 * string in buildWireMessage and stores that string as the payload. The product number also serves
 * as the option field, and the expected reply is an ACK27 message, which simulateResponse can
 * fabricate for the same grader.
 */
package za.co.pelbeto.messaging.client.packinstructions;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.SetPackInstructionImagesAcknowledge;

/**
 * Set the product number for the pack instruction
 * <ul>
 *     <li><h3>0-4</h3>
 *     Set product images defined for this product number from 0-4
 * </ul>
 */
@SendMessageDefinition(
        name = "Prep Images",
        command = ServerCommands.SPI,
        option = 0,
        ackCommand = ServerCommands.ACK27,
        firmware = {
                GraderFirmwareVersions.V1_1_09,
                GraderFirmwareVersions.V1_1_11,
                GraderFirmwareVersions.V1_1_15,
                GraderFirmwareVersions.V1_1_16,
                GraderFirmwareVersions.V1_1_17
        }
)
public class SetPackInstructionImages extends TxMessage<SetPackInstructionImages, SetPackInstructionImagesAcknowledge>
{
    // Product number, returned by getOption, so it is the value written into the option slot of
    // the wire string. The 0–4 and not-null rules only take effect when the object is run through
    // Bean Validation.
    @Min(0)
    @Max(4)
    @NotNull
    private Integer product;

    // First image index, written straight after the option; B and C follow in that order.
    @Min(0)
    @Max(4)
    @NotNull
    private Integer indexImageA;

    @Min(0)
    @Max(4)
    @NotNull
    private Integer indexImageB;


    @Min(0)
    @Max(4)
    @NotNull
    private Integer indexImageC;


    public SetPackInstructionImages()
    {
        super();
    }

    // Passes delay, retry, timeout, remaining tries, port and server number straight to TxMessage;
    // the product and image fields stay null until set.
    public SetPackInstructionImages(Integer assignedDelay,
                                    Double assignedRetry,
                                    Integer assignedTimeout,
                                    Double remainingTries,
                                    Integer comPort,
                                    Integer serverNumber)
    {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);

    }


    @Override
    public Integer getOption()
    {
        return product;
    }

    @Override
    public String generateMessage()
    {
        super.generateMessage();

        setId(generateId());

        String wireMessage = buildWireMessage();

        // The stored payload and the returned text are the same string, so what is sent matches
        // what is recorded.
        setPayload(wireMessage);

        return wireMessage;
    }

    @Override
    protected String buildWireMessage()
    {
        // Parts are joined with no separators in this order: start char, command, grader, option,
        // images A, B and C, a zero field, time, date, checksum, sentinel and line ending. The
        // grader reads each part by position, so the format widths fix the layout.
        return getStartChar() +
                getCommand() +
                getGraderString() +
                MessageFormats.optionsNumberFormat.format(getOption()) +
                MessageFormats.graderLongNumberFormat.format(indexImageA) +
                MessageFormats.graderLongNumberFormat.format(indexImageB) +
                MessageFormats.graderLongNumberFormat.format(indexImageC) +
                MessageFormats.graderLongNumberFormat.format(00) +
                getTime() +
                getDate() +
                getChkSum() +
                getSentinel() +
                getLineEnding();
    }

    @Override
    protected String getChkSum()
    {
        // Always returns the fixed text CHKSUM, so every message built here carries the same
        // checksum field.
        return "CHKSUM";
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.SPI;
    }

    @Override
    public Set<ServerCommands> getAckCommand()
    {
        // A new mutable set is returned on each call, so a caller that edits it cannot change what
        // later calls return.
        return new HashSet<>(EnumSet.of(ServerCommands.ACK27));
    }

    @Override
    public SetPackInstructionImagesAcknowledge simulateResponse()
    {
        // The fabricated acknowledgement has no raw message text and copies only the grader number
        // from this request; the result is whatever its own simulateResponse returns.
        return
          new SetPackInstructionImagesAcknowledge(null, this)
                  .setGraderNumber(getGraderNumber())
                  .simulateResponse();
    }

    public Integer getProduct()
    {
        return product;
    }

    // Setters return this so a message can be built in one chain, e.g. new
    // SetPackInstructionImages().setProduct(2).setIndexImageA(0).setIndexImageB(1).setIndexImageC(4).
    public SetPackInstructionImages setProduct(Integer product)
    {
        this.product = product;
        return this;
    }

    public Integer getIndexImageA()
    {
        return indexImageA;
    }

    public SetPackInstructionImages setIndexImageA(Integer indexImageA)
    {
        this.indexImageA = indexImageA;
        return this;
    }

    public Integer getIndexImageB()
    {
        return indexImageB;
    }

    public SetPackInstructionImages setIndexImageB(Integer indexImageB)
    {
        this.indexImageB = indexImageB;
        return this;
    }

    public Integer getIndexImageC()
    {
        return indexImageC;
    }

    public SetPackInstructionImages setIndexImageC(Integer indexImageC)
    {
        this.indexImageC = indexImageC;
        return this;
    }
}
