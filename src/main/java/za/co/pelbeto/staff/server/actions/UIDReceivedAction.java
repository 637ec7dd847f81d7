/*
 * Handles a grader's acknowledgement of a staff member written to it: the staff number is read
 * from the acknowledgement, the member is found in the staff register, a checksum of 100 is put
 * against the acknowledging grader, and the member is saved. The enterprise, system, token and
 * farm are looked up first because the save needs them.
 */
package za.co.pelbeto.staff.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * A grader's register answered (UID, data "message") a staff member saved to it: the staff member
 * whose number the answer carries is registered on that grader, checksum 100.
 */
@StaffActionable(StaffAction.UIDReceived)
@Log4j2
public class UIDReceivedAction extends DefaultStaffAction<UIDReceivedAction> {

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        // The "message" entry is converted by Jackson into the acknowledgement type, so a map or
        // an object of the same shape both work.
        UIDSecondMessageAcknowledge answer = IJsonRepresentation.getObjectMapper().convertValue(serverMessage.getData().get("message"), UIDSecondMessageAcknowledge.class);
        // Surrounding spaces are dropped: " 42 " gives 42; a non-numeric value throws
        // NumberFormatException here, before any Uni is built.
        Integer staffNumber = Integer.valueOf(answer.getContentString1().trim());
        // Each lookup starts only after the previous one completes, because the next one needs its
        // result.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, serverMessage.getFarmId(), system, token)
                                        .chain(farm -> staffService.getStaff(session, staffNumber)
                                                .onItem().ifNull().failWith(() -> new IllegalStateException("Cannot find staff. Number: " + staffNumber))
                                                .chain(staff -> {
                                                    staff.addGraderChecksum(answer.getGraderNumber(), 100);
                                                    staff.getMissingGraderInformation(farm.getPackingShed(serverMessage.getPackshedId()));
                                                    log.info("\u2705 Staff number {} registered on grader {} of server {}", staffNumber, answer.getGraderNumber(), serverMessage.getData().get("serverNumber"));
                                                    // updateStaffMember writes the member's JSON to its
                                                    // party and then refreshes the in-memory register.
                                                    return staffService.updateStaffMember(session, farm.getName(), farm, staff.getUserName(), staff, system, token);
                                                })))))
                .replaceWithVoid();
    }
}
