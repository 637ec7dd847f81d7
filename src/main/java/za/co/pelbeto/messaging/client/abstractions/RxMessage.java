/*
 * Parses a grader's frame into a grader number, an option and two content strings, and ties the
 * frame to the message that was sent. TxMessage.onResponse first calls commandOf to pick the
 * reader class, then deconstructMessage, then acknowledge, which parses the frame again before
 * subclasses act on it. JSON sees only the fields, so computed getters are not serialized.
 */
package za.co.pelbeto.messaging.client.abstractions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * A frame received from a grader: "*", the command (3 letters), the grader number (3 digits), for
 * an acknowledgement ("ACK") the number of the acknowledgement as its option (2 digits), then the
 * content, of which the first four characters are content string 1 and the rest content string 2,
 * and "#". The start character and the sentinel may be left off.
 *
 * @param <J> this message
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class RxMessage<J extends RxMessage<J>> implements IUWESystem
{
    private static final String ACK = "ACK";

    private String message;
    private Integer graderNumber;
    /**
     * Copied from the sent message, not read from the frame.
     */
    private Integer comPort;
    private Integer option;
    private String contentString1;
    private String contentString2;
    @JsonIgnore
    private TxMessage<?, ?> txMessage;
    @JsonIgnore
    private final UWEServerMessage graderUpdateServerMessage = new UWEServerMessage();

    protected RxMessage()
    {
    }

    protected RxMessage(String message, TxMessage<?, ?> txMessage)
    {
        this.message = message;
        this.txMessage = txMessage;
        if (txMessage != null)
        {
            comPort = txMessage.getComPort();
        }
    }

    public abstract ServerCommands getCommand();

    /**
     * Reads the frame that answers the message sent; subclasses then act on it.
     */
    public boolean acknowledge(TxMessage<?, ?> txMessage, String message) throws Exception
    {
        // A null frame skips parsing, so a reader built for a simulated answer keeps the fields
        // set on it. The base always returns true.
        this.txMessage = txMessage;
        this.message = message;
        if (txMessage != null)
        {
            comPort = txMessage.getComPort();
        }
        if (message != null)
        {
            deconstructMessage(message);
        }
        return true;
    }

    public void deconstructMessage(String message) throws Exception
    {
        String body = body(message);
        // Content starts at 8 for an acknowledgement, which has a two-digit option, and at 6
        // otherwise. For body ACK0040712345 this gives grader 4, option 7, content string 1 "1234"
        // and content string 2 "5".
        int content = body.startsWith(ACK) ? 8 : 6;
        // A body shorter than six characters, or non-digits in this slice, throws. For an
        // acknowledgement the option needs at least eight characters.
        graderNumber = Integer.valueOf(body.substring(3, 6));
        if (content == 8)
        {
            option = Integer.valueOf(body.substring(6, 8));
        }
        // The min calls let short content through: a non-acknowledgement body of exactly six
        // characters gives two empty strings.
        contentString1 = body.substring(content, Math.min(body.length(), content + 4));
        contentString2 = body.substring(Math.min(body.length(), content + 4));
    }

    /**
     * The command a received frame stands for (ACKn for "ACK" with option n), or null for a frame
     * that names none.
     */
    public static ServerCommands commandOf(String frame)
    {
        String body = body(frame);
        try
        {
            String command = body.substring(0, 3);
            // The acknowledgement number is parsed as an int, so option 07 gives ACK7 and option
            // 15 gives ACK15. Each of the following lands in the catch and returns null: a number
            // with no constant, a non-digit option, or a body shorter than the slices.
            return ServerCommands.valueOf(ACK.equals(command) ? ACK + Integer.parseInt(body.substring(6, 8)) : command);
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * A frame without its start character and what follows its sentinel.
     */
    protected static String body(String frame)
    {
        // For *GST001# with whitespace around it this gives GST001. A null frame throws on trim.
        String body = frame.trim();
        body = body.startsWith("*") ? body.substring(1) : body;
        int end = body.indexOf('#');
        return end < 0 ? body : body.substring(0, end);
    }

    /**
     * The unchecked cast is correct only while each subclass names itself as J.
     */
    @SuppressWarnings("unchecked")
    public J setGraderNumber(Integer graderNumber)
    {
        this.graderNumber = graderNumber;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setComPort(Integer comPort)
    {
        this.comPort = comPort;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setOption(Integer option)
    {
        this.option = option;
        return (J) this;
    }

    /**
     * Stands for the grader's answer where none was read.
     */
    @SuppressWarnings("unchecked")
    public J simulateResponse()
    {
        // The base returns this unchanged, so a simulated answer holds only what was set on it
        // beforehand.
        return (J) this;
    }
}
