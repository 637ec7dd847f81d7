/*
 * Builds the frame for a grader message and decides which received frames answer it, on top of
 * MessageSpec's send and retry handling. generateMessage assigns an id and builds the payload from
 * overridable pieces: start character, command, grader string, option, content, sentinel and line
 * ending. generateMessage(attempt) may rebuild that payload for each try. onResponse filters
 * incoming frames by command and grader number and hands a match to the reader that
 * MessageDefinitions supplies. Field-only JSON visibility means the stored shape is the fields,
 * not the getters.
 */
package za.co.pelbeto.messaging.client.abstractions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.messaging.client.MessageDefinitions;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * A frame sent to a grader on a server's COM port: "*", the command, the grader number (3 digits),
 * the option (2 digits), the content strings and "#", then the line ending, unless a message
 * builds its own layout. A timed sender sends it; the first frame received from the same grader
 * with one of its acknowledgement commands answers it, and is read and acknowledged by the class
 * that MessageDefinitions names for that command.
 *
 * @param <J> this message
 * @param <R> the acknowledgement of this message
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TxMessage<J extends TxMessage<J, R>, R extends RxMessage<R>> extends MessageSpec<J>
        implements INgDataType<J>
{
    /**
     * getTime formats the clock as hours, minutes and seconds without separators, so 14:05:09 is
     * 140509. DATE does the same with the day, the month and a two-digit year.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy");

    private String title;
    private String friendlyName;
    private ServerCommands command;
    private Integer graderNumber;
    /**
     * Stamped when the object is constructed, not when it is sent.
     */
    private LocalDateTime createdOn = LocalDateTime.now();
    private Integer comPort;
    private Integer option;
    private String contentString1;
    private String contentString2;
    private String messageTimeString;
    private String messageDateString;
    private Integer assignedDelay;
    private Double assignedRetry;
    private Integer assignedTimeout;
    /**
     * The tries left after the one being sent.
     */
    private Double remainingTries;
    private boolean requiresUpdate;
    private boolean applyInterceptors;
    private boolean responseAsExpected = true;
    /**
     * Build the frame again for every try, so that its time and date are those of the send.
     */
    private boolean updateTimeStampsOnSend;
    private boolean priority;
    private Integer sendOrder;
    private Integer serverNumber;
    private String messageStatus;

    protected TxMessage()
    {
    }

    protected TxMessage(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort,
                        Integer serverNumber)
    {
        this.assignedDelay = assignedDelay;
        this.assignedRetry = assignedRetry;
        this.assignedTimeout = assignedTimeout;
        this.remainingTries = remainingTries;
        this.comPort = comPort;
        this.serverNumber = serverNumber;
    }

    /**
     * A set, so one message can be answered by any of several commands. onResponse ignores frames
     * that carry other commands.
     */
    public abstract Set<ServerCommands> getAckCommand();

    public abstract R simulateResponse();

    /**
     * The option set on this message, else the one its SendMessageDefinition names.
     */
    public Integer getOption()
    {
        // Only the concrete class's own annotation is read. The annotation is not marked
        // @Inherited, so a subclass of ClearStatistics without its own annotation gets null. With
        // no option set, VerifyFileInformation gives 7 and ClearStatistics gives 0, until a call
        // such as setOption(11) overrides it.
        SendMessageDefinition definition = getClass().getAnnotation(SendMessageDefinition.class);
        return option != null || definition == null ? option : Integer.valueOf(definition.option());
    }

    /**
     * Gives the message a new id and builds its frame as the payload.
     */
    @Override
    public String generateMessage()
    {
        // The id is replaced first, and then the payload is built from the current fields.
        setId(generateId());
        setPayload(buildWireMessage());
        return getPayload();
    }

    @Override
    public String generateMessage(int attempt)
    {
        // Without this flag, each try resends the payload from generateMessage with the time and
        // date it was built with.
        if (updateTimeStampsOnSend)
        {
            setPayload(buildWireMessage());
        }
        return super.generateMessage(attempt);
    }

    protected String buildWireMessage()
    {
        // For GetStatistics on grader 12 with no content this gives *GST01200# followed by CRLF. A
        // null option or grader number makes the format call throw. Null content strings become
        // empty.
        return getStartChar() + getCommand() + getGraderString() + MessageFormats.optionsNumberFormat.format(getOption())
               + Objects.toString(contentString1, "") + Objects.toString(contentString2, "") + getSentinel() + getLineEnding();
    }

    /**
     * Reads the fields of a frame of this message back.
     */
    public void deconstructMessage(String message) throws Exception
    {
    }

    @Override
    public void onRetry(double retryCount, double totalRetries)
    {
        // With 3 retries in all, retry 1 leaves 2.
        remainingTries = totalRetries - retryCount;
    }

    /**
     * A frame received from the grader while this message is in flight answers it when it carries
     * one of its acknowledgement commands and its grader number; the acknowledgement then runs.
     */
    @Override
    public boolean onResponse(String response) throws Exception
    {
        ServerCommands answer = RxMessage.commandOf(response);
        if (answer == null || !getAckCommand().contains(answer))
        {
            return false;
        }
        RxMessage<?> acknowledgement = MessageDefinitions.newReceiver(answer);
        // The frame is parsed here to read the grader number, and parsed again inside acknowledge.
        // A malformed frame throws out of onResponse.
        acknowledgement.deconstructMessage(response);
        // The && means acknowledge runs only for the same grader: an XST from grader 13 while
        // grader 12 is being asked returns false without acknowledging.
        return Objects.equals(acknowledgement.getGraderNumber(), getGraderNumber()) && acknowledgement.acknowledge(this, response);
    }

    /**
     * 100 once completed, else the share of the tries made.
     */
    public Double getPercentage()
    {
        // With assignedRetry 2 and one try made, this is 1 × 100 / 3, about 33.3. With no retry
        // count set, each try counts as 100.
        return isCompleted() ? 100d : getTries() * 100d / (assignedRetry == null ? 1 : assignedRetry + 1);
    }

    /**
     * Subclasses override these pieces to change the frame layout, while buildWireMessage keeps
     * their order.
     */
    protected String getStartChar()
    {
        return "*";
    }

    protected String getSentinel()
    {
        return "#";
    }

    protected String getLineEnding()
    {
        return "\r\n";
    }

    protected String getGraderString()
    {
        return MessageFormats.graderNumberFormat.format(graderNumber);
    }

    protected String getTime()
    {
        // Also stores the value, so messageTimeString holds the time of the last frame that used
        // it.
        return messageTimeString = LocalTime.now().format(TIME);
    }

    protected String getDate()
    {
        return messageDateString = LocalDate.now().format(DATE);
    }

    protected String getChkSum()
    {
        return "";
    }

    /**
     * Four whole and three decimal places without the point: 12.5 is "0012500".
     */
    protected String toDecimalNoPointer(Double value)
    {
        // A value above 9999.999 widens the field instead of being cut, and a negative value gains
        // a leading minus sign.
        return MessageFormats.contentDecimalsFormat.format(value).replace(".", "");
    }
}
