/*
 * Builds the SSN frame that enrols a staff member on a grader's register, writing the frame itself
 * from three chained Lombok fields. The register's UID frame is the only accepted reply, and
 * simulateResponse makes one locally for the same grader.
 */
package za.co.pelbeto.messaging.client.staff;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * Saves a staff member to a grader's register: after the grader number the staff number (4
 * digits), the last six hex digits of the staff member's tag and the name. The register answers
 * with UID.
 */
@Getter
@Setter
@Accessors(chain = true)
@SendMessageDefinition(name = "Save Staff", command = ServerCommands.SSN, ackCommand = ServerCommands.UID)
public class SaveStaffToRegisterMessage extends TxMessage<SaveStaffToRegisterMessage, UIDSecondMessageAcknowledge>
{
    /**
     * Passed through graderLongNumberFormat when the frame is built, so it has to be set before
     * sending.
     */
    private Integer staffNumber;
    /**
     * Appended exactly as given, with no length check or padding.
     */
    private String last6HexDigits;
    private String staffName;

    public SaveStaffToRegisterMessage()
    {
    }

    public SaveStaffToRegisterMessage(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort,
                                      Integer serverNumber)
    {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    protected String buildWireMessage()
    {
        // The parts are joined with no separator, so a null tag or name becomes empty text and
        // everything after it moves left.
        return getStartChar() + getCommand() + getGraderString() + MessageFormats.graderLongNumberFormat.format(staffNumber)
               + Objects.toString(last6HexDigits, "") + Objects.toString(staffName, "") + getSentinel() + getLineEnding();
    }

    @Override
    public ServerCommands getCommand()
    {
        return ServerCommands.SSN;
    }

    @Override
    public Set<ServerCommands> getAckCommand()
    {
        return new HashSet<>(EnumSet.of(ServerCommands.UID));
    }

    @Override
    public UIDSecondMessageAcknowledge simulateResponse()
    {
        return new UIDSecondMessageAcknowledge(null, this).setGraderNumber(getGraderNumber()).simulateResponse();
    }
}
