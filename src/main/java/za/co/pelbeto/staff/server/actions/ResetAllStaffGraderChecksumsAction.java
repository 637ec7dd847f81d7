/*
 * Sets the checksum of every enabled grader in the packing shed to 0 for each staff member listed
 * in the message's "staffList", saving each member. List entries are converted to StaffDTO, and
 * entries that fail conversion are dropped. Each member is looked up by its id as a UUID, or else
 * by its staffId. Members are handled one after another in a single sequential Uni chain. An empty
 * or missing list completes without changes.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.web.dto.StaffDTO;

/**
 * Resets the grader checksums to 0 for the staff members selected in the message's staff list.
 */
@StaffActionable(StaffAction.ResetAllStaffChecksums)
@Log4j2
public class ResetAllStaffGraderChecksumsAction extends DefaultStaffAction<ResetAllStaffGraderChecksumsAction> {

    /**
     * Guice injects the event publisher bound under the name "StaffUpdate", which carries
     * StaffIdentifiableAction messages.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdateQueue;

    public ResetAllStaffGraderChecksumsAction() {
        super();
    }

    // Allow construction with an initial server message
    public ResetAllStaffGraderChecksumsAction(UWEServerMessage serverMessage) {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException {
        log.trace("\ud83d\udd04 Processing reset all staff grader checksums action");
        // The farm is looked up by the "GraderSystem" system and identity token resolved from the
        // enterprise, as in the other staff actions.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processResetAllStaffChecksums(session, serverMessage, system, identityToken))));
    }

    /**
     * Reactive entry point
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage msg = ensureServerMessage(null);
        try {
            return perform(session, msg);
        } catch (JsonProcessingException e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processResetAllStaffChecksums(Mutiny.Session session,
                                                     UWEServerMessage serverMessage,
                                                     ISystems<?, ?> system,
                                                     UUID... identityToken) {
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // The packing shed is resolved once and shared by every staff update, so all
                    // selected members get the same set of graders.
                    PackingShed<?> packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                    // Build list of target staff from payload if provided; otherwise none
                    List<StaffDTO> targetStaff = new ArrayList<>();
                    try {
                        // Only a non-empty List under "staffList" selects anyone; a missing key or
                        // another type leaves the selection empty, and a null data map throws an
                        // exception that is caught and logged.
                        Object staffListObj = serverMessage.getData().get("staffList");
                        if (staffListObj instanceof List<?> l && !l.isEmpty()) {
                            for (Object o : l) {
                                try {
                                    // Each entry is converted on its own, so one malformed entry
                                    // is logged and skipped without dropping the rest.
                                    StaffDTO dto = IJsonRepresentation.getObjectMapper().convertValue(o, StaffDTO.class);
                                    if (dto != null) targetStaff.add(dto);
                                } catch (Throwable t) {
                                    log.warn("\u26a0\ufe0f Unable to convert staff entry to StaffDTO: {}", o, t);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.warn("\u26a0\ufe0f Unable to parse provided staffList", e);
                    }

                    // With nothing selected, the action completes successfully and no staff record
                    // is touched.
                    if (targetStaff.isEmpty()) {
                        log.warn("\u26a0\ufe0f No staff selected for checksum reset");
                        return Uni.<Void>createFrom().voidItem();
                    }

                    log.trace("\ud83d\udd04 Processing {} selected staff members for checksum reset (set all grader checksums to 0)", targetStaff.size());

                    // Each member's step is chained onto the previous one, so lookups and saves
                    // run one at a time on the shared session. A failed update fails the whole
                    // chain, and later members are not processed.
                    Uni<Void> chain = Uni.createFrom().voidItem();
                    for (StaffDTO dto : targetStaff) {
                        chain = chain.chain(() -> {
                            // Prefer by id if present, else by staffId, else skip
                            java.util.UUID staffUuid = null;
                            try {
                                // The DTO's id is tried as a UUID first, and a parse failure is
                                // ignored. For example, an id of "abc" with a staffId present
                                // falls through to a lookup by staffId.
                                if (dto.getId() != null) staffUuid = java.util.UUID.fromString(dto.getId());
                            } catch (Throwable ignored) {}

                            Uni<PackingStaff> fetch;
                            if (staffUuid != null) {
                                fetch = staffService.getStaff(session, staffUuid);
                            } else if (dto.getStaffId() != null) {
                                fetch = staffService.getStaff(session, dto.getStaffId());
                            } else {
                                log.warn("\u26a0\ufe0f StaffDTO missing identifiers: {}", dto);
                                return Uni.<Void>createFrom().voidItem();
                            }

                            return fetch.chain(packingStaff -> {
                                // A DTO that matches no staff member is logged and skipped, and
                                // the chain carries on with the next one.
                                if (packingStaff == null) {
                                    log.warn("\u26a0\ufe0f Staff not found for DTO: {}", dto);
                                    return Uni.<Void>createFrom().voidItem();
                                }
                                // Disabled graders are left out. Each enabled grader's checksum is
                                // set to 0 under its grader number, overwriting any earlier value
                                // for that number.
                                for (Grader grader : packingShed.getAllGraders()) {
                                    if (!grader.isEnabled()) continue;
                                    packingStaff.addGraderChecksum(grader.getGraderNumber(), 0);
                                }
                                packingStaff.getMissingGraderInformation(packingShed);
                                // Each member is saved under the farm's name and its own user name
                                // before the chain moves to the next DTO.
                                return staffService.updateStaffMember(
                                        session,
                                        farm.getName(),
                                        farm,
                                        packingStaff.getUserName(),
                                        packingStaff,
                                        system,
                                        identityToken
                                ).replaceWithVoid();
                            });
                        });
                    }
                    return chain;
                });
    }
}
