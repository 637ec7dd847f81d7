/*
 * Defines the RST restart request sent to a grader, answered by ACK15, with five firmware versions
 * listed in its definition. It adds only a groupName field to what TxMessage provides and folds
 * that field into equality and hashing. The Lombok-generated accessors and no-argument constructor
 * cover the rest.
 */
package za.co.pelbeto.messaging.client.graders;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.messaging.client.SendMessageDefinition;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.ResetGraderAcknowledge;

@SendMessageDefinition(
        name = "Restart",
        command = ServerCommands.RST,
        option = 0,
        ackCommand = ServerCommands.ACK15,
        firmware = {GraderFirmwareVersions.V1_1_09,
                GraderFirmwareVersions.V1_1_11,
                GraderFirmwareVersions.V1_1_15,
                GraderFirmwareVersions.V1_1_16,
                GraderFirmwareVersions.V1_1_17}
)
@NoArgsConstructor
@Setter
@Getter
public class ResetGrader extends TxMessage<ResetGrader, ResetGraderAcknowledge> {
    private String groupName;

    public ResetGrader(Integer assignedDelay, Double assignedRetry, Integer assignedTimeout, Double remainingTries, Integer comPort, Integer serverNumber) {
        super(assignedDelay, assignedRetry, assignedTimeout, remainingTries, comPort, serverNumber);
    }

    @Override
    public ServerCommands getCommand() {
        return ServerCommands.RST;
    }

    // A fresh mutable set on each call, holding only ACK15.
    @Override
    public Set<ServerCommands> getAckCommand() {
        return new HashSet<> (EnumSet.of (ServerCommands.ACK15));
    }


    // Creates an acknowledgement tied to this request, copies the grader number across and returns
    // its simulated reply.
    @Override
    public ResetGraderAcknowledge simulateResponse() {
        return new ResetGraderAcknowledge (null,this).setGraderNumber (getGraderNumber ()).simulateResponse ();
    }

    // Equal only to an object of exactly this class with the same groupName (both may be null) and
    // equal parent state; a subclass instance never compares equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ResetGrader that = (ResetGrader) o;
            return Objects.equals(groupName, that.groupName) && super.equals(o);
        }
        return false;
    }

    // Mixes the parent's hash with groupName so that objects equal under equals hash alike.
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), groupName);
    }
}
