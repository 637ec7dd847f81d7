/*
 * Builds and parses the RPI wire command, which carries five product slots to a grader and expects
 * an ACK2 reply. Each slot holds a file number and a checksum. Callers fill the slots through
 * setProduct or the chained setters. generateMessage then assembles the fixed-layout text with
 * buildWireMessage and stores it as the payload. deconstructMessage reads the same layout back
 * field by field, starting at the command, and the class annotation makes equality and hash code
 * cover every field here together with the parent's state.
 */
package za.co.pelbeto.messaging.client.graders;

import com.google.common.base.Strings;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.RecallPackInstructionsAcknowledge;

@EqualsAndHashCode(callSuper = true)
@SendMessageDefinition(
        name = "Set Instructions", command = ServerCommands.RPI, option = 2, ackCommand = ServerCommands.ACK2,
        firmware = {GraderFirmwareVersions.V1_1_09,
                GraderFirmwareVersions.V1_1_11,
                GraderFirmwareVersions.V1_1_15,
                GraderFirmwareVersions.V1_1_16,
                GraderFirmwareVersions.V1_1_17,
                GraderFirmwareVersions.V1_1_18,
                GraderFirmwareVersions.V1_1_19
        }
)
public class RecallPackInstructions extends TxMessage<RecallPackInstructions, RecallPackInstructionsAcknowledge> {
    // File numbers for slots 0 to 4; an unset slot stays 0 and is still written into the message.
    private int product0Index;
    private int product1Index;
    private int product2Index;
    private int product3Index;
    private int product4Index;
    // The empty default is still sent, because leftPad turns "" into "0000" on the wire.
    @Size(min = 1, max = 4) @NotNull @NotEmpty private String product0CheckSum = "";
    // These checksums are held as decimal text; @Size caps them at four characters only when
    // validation runs, and leftPad pads short values but never cuts longer ones.
    @Size(min = 1, max = 4) @NotNull @NotEmpty private String product1CheckSum = "";
    @Size(min = 1, max = 4) @NotNull @NotEmpty private String product2CheckSum = "";
    @Size(min = 1, max = 4) @NotNull @NotEmpty private String product3CheckSum = "";
    @Size(min = 1, max = 4) @NotNull @NotEmpty private String product4CheckSum = "";
    // Not written to or read from the wire text in this class; it travels with the object and
    // counts in equals and hashCode.
    private UUID packInstructionGroupId;



    public RecallPackInstructions() {super ();}

    // Delegates unchanged to the parent and does not itself call buildWireMessage.
    @Override
    public String generateMessage(int attempt) {
        return super.generateMessage(attempt);
    }

    // Passes the delay, retry, timeout, remaining-tries, port and server settings straight to
    // TxMessage.
    public RecallPackInstructions(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber) {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }


    // Stores a slot's file number and its checksum as decimal text, returning this for chaining;
    // for example setProduct(1, 7, 45) sets product1Index to 7 and product1CheckSum to "45", which
    // buildWireMessage later sends as "0045". Any index outside 0 to 4 falls to the default branch
    // and changes nothing.
    public RecallPackInstructions setProduct(int index, int fileNumber, int checksum){
        switch (index){
            case 0:
                setProduct0Index(fileNumber);
                setProduct0CheckSum(""+checksum);
                break;
            case 1:
                setProduct1Index(fileNumber);
                setProduct1CheckSum(""+checksum);
                break;
            case 2:
                setProduct2Index(fileNumber);
                setProduct2CheckSum(""+checksum);
                break;
            case 3:
                setProduct3Index(fileNumber);
                setProduct3CheckSum(""+checksum);
                break;
            case 4:
                setProduct4Index(fileNumber);
                setProduct4CheckSum(""+checksum);
                break;
            default:
                break;
        }

        return this;
    }

    // Runs the parent's preparation first and discards its return value. It then assigns a fresh
    // id from generateId, builds the text and saves it as the payload, so the payload and the
    // returned string are the same text.
    @Override
    public String generateMessage() {
        super.generateMessage ();
        setId(generateId());
        String message = buildWireMessage();
        setPayload(message);

        return message;
    }

    // Concatenates the start character, command, grader string, the five file numbers, a single
    // "0" character, the five checksums left-padded with zeros to four characters, then the
    // sentinel and line ending. With the sample in main, each "2032" checksum goes out unchanged
    // and slot 3 goes out as "0000".
    @Override
    protected String buildWireMessage() {
       return     getStartChar () +
                getCommand () +
                getGraderString () +

                MessageFormats.graderNumberFormat.format (product0Index) +
                MessageFormats.graderNumberFormat.format (product1Index) +
                MessageFormats.graderNumberFormat.format (product2Index) +
                MessageFormats.graderNumberFormat.format (product3Index) +
                MessageFormats.graderNumberFormat.format (product4Index) +

                "0" +
                StringUtils.leftPad (product0CheckSum,4,'0') +
                StringUtils.leftPad (product1CheckSum,4,'0') +
                StringUtils.leftPad (product2CheckSum,4,'0') +
                StringUtils.leftPad (product3CheckSum,4,'0') +
                StringUtils.leftPad (product4CheckSum,4,'0') +
                getSentinel () +
                getLineEnding ();
    }


    // Reads fixed-width fields in wire order: three characters of command, three of grader number,
    // and three for each of the five file numbers. One character is then skipped, matching the "0"
    // that buildWireMessage writes, and four characters are read for each checksum. Nothing is
    // consumed before the command, so the text must begin with it rather than with a start
    // character, and anything after the last checksum is ignored.
    @Override
    public void deconstructMessage(String message) throws Exception
    {
        // A null or empty message leaves every field as it was.
        if (!Strings.isNullOrEmpty (message))
        {
            try(StringReader sr = new StringReader (message); BufferedReader br = new BufferedReader (sr))
            {
                char[] read;
                br.read (read = new char[3]);
                // valueOf throws IllegalArgumentException if the three characters are not a
                // ServerCommands name, and the exception leaves the method.
                setCommand (ServerCommands.valueOf (new String (read)));

                br.read (read = new char[3]);
                setGraderNumber (Integer.valueOf (new String (read)));

                br.read (read = new char[3]);
                product0Index = MessageFormats.graderNumberFormat.parse (new String (read)).intValue ();

                br.read (read = new char[3]);
                product1Index = MessageFormats.graderNumberFormat.parse (new String (read)).intValue ();

                br.read (read = new char[3]);
                product2Index = MessageFormats.graderNumberFormat.parse (new String (read)).intValue ();

                br.read (read = new char[3]);
                product3Index = MessageFormats.graderNumberFormat.parse (new String (read)).intValue ();

                br.read (read = new char[3]);
                product4Index = MessageFormats.graderNumberFormat.parse (new String (read)).intValue ();

                br.read (read = new char[1]);

                br.read (read = new char[4]);
                // Parsing to int and back drops leading zeros, so "0045" is stored as "45" and
                // "0000" as "0"; a non-digit field throws NumberFormatException.
                product0CheckSum = ""+Integer.parseInt (new String (read));

                br.read (read = new char[4]);
                product1CheckSum = ""+Integer.parseInt (new String (read));

                br.read (read = new char[4]);
                product2CheckSum = ""+Integer.parseInt (new String (read));

                br.read (read = new char[4]);
                product3CheckSum = ""+Integer.parseInt (new String (read));

                br.read (read = new char[4]);
                product4CheckSum = ""+Integer.parseInt (new String (read));
            }
        }
    }

    @Override
    public ServerCommands getCommand() {
        return ServerCommands.RPI;
    }

    @Override
    public Set<ServerCommands> getAckCommand() {
        // Returns a new mutable set on every call, so a caller may change it without affecting
        // later calls.
        return new HashSet<> (EnumSet.of (ServerCommands.ACK2));
    }

    @Override
    public RecallPackInstructionsAcknowledge simulateResponse() {
        // Builds the acknowledgement with a null first argument and this request, copies the
        // grader number onto it and returns the result of its own simulateResponse.
        return new RecallPackInstructionsAcknowledge (null,this).setGraderNumber (getGraderNumber ()).simulateResponse ();
    }

    public int getProduct0Index() {
        return product0Index;
    }

    public RecallPackInstructions setProduct0Index(int product0Index) {
        this.product0Index = product0Index;
        return this;
    }

    public int getProduct1Index() {
        return product1Index;
    }

    public RecallPackInstructions setProduct1Index(int product1Index) {
        this.product1Index = product1Index;
        return this;
    }

    public int getProduct2Index() {
        return product2Index;
    }

    public RecallPackInstructions setProduct2Index(int product2Index) {
        this.product2Index = product2Index;
        return this;
    }

    public int getProduct3Index() {
        return product3Index;
    }

    public RecallPackInstructions setProduct3Index(int product3Index) {
        this.product3Index = product3Index;
        return this;
    }

    public int getProduct4Index() {
        return product4Index;
    }

    public RecallPackInstructions setProduct4Index(int product4Index) {
        this.product4Index = product4Index;
        return this;
    }

    public String getProduct0CheckSum() {
        return product0CheckSum;
    }

    public RecallPackInstructions setProduct0CheckSum(String product0CheckSum) {
        this.product0CheckSum = product0CheckSum;
        return this;
    }

    public String getProduct1CheckSum() {
        return product1CheckSum;
    }

    public RecallPackInstructions setProduct1CheckSum(String product1CheckSum) {
        this.product1CheckSum = product1CheckSum;
        return this;
    }

    public String getProduct2CheckSum() {
        return product2CheckSum;
    }

    public RecallPackInstructions setProduct2CheckSum(String product2CheckSum) {
        this.product2CheckSum = product2CheckSum;
        return this;
    }

    public String getProduct3CheckSum() {
        return product3CheckSum;
    }

    public RecallPackInstructions setProduct3CheckSum(String product3CheckSum) {
        this.product3CheckSum = product3CheckSum;
        return this;
    }

    public String getProduct4CheckSum() {
        return product4CheckSum;
    }

    public RecallPackInstructions setProduct4CheckSum(String product4CheckSum) {
        this.product4CheckSum = product4CheckSum;
        return this;
    }

    public UUID getPackInstructionGroupId() {
        return packInstructionGroupId;
    }

    public RecallPackInstructions setPackInstructionGroupId(UUID packInstructionGroupId) {
        this.packInstructionGroupId = packInstructionGroupId;
        return this;
    }


    // Sample run that fills slots 0, 1, 2 and 4 with file number 2 and checksum "2032", leaves
    // slot 3 at zero, and prints the generated text.
    static void main()
    {
        RecallPackInstructions rpi = new RecallPackInstructions()
                .setProduct0Index(2)
                .setProduct1Index(2)
                .setProduct2Index(2)
                .setProduct3Index(0)
                .setProduct4Index(2)
                .setProduct0CheckSum("2032")
                .setProduct1CheckSum("2032")
                .setProduct2CheckSum("2032")
                .setProduct3CheckSum("0000")
                .setProduct4CheckSum("2032");

        System.out.println(rpi.generateMessage());
    }
}
