/*
 * Disables a staff member instead of removing the record. The staff id comes from the action's
 * properties, or else from the message data. The farm and packing shed must exist before the
 * member is loaded, has enabled set to false, and is saved through the staff service. Before
 * anything is resolved, the message is flagged for delivery to the "LoadStaffToWeb" group. The
 * entry point follows the same enterprise, "GraderSystem" system and identity-token chain as the
 * other staff actions.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Collections;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * Disables a staff member.
 */
@StaffActionable(StaffAction.DeleteStaff)
@Log4j2
public class DeleteStaffAction extends DefaultStaffAction<DeleteStaffAction> {

    public DeleteStaffAction() {
        super();
    }

    // Allow construction with an initial server message
    public DeleteStaffAction(UWEServerMessage serverMessage) {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException {
        log.info("\ud83d\udd27 Processing delete staff action");
        // The group flags are set on the message immediately, before the reactive chain runs, so
        // they stay set even if a later lookup fails.
        serverMessage.setSendToGroup(true);
        serverMessage.setGroupName("LoadStaffToWeb");
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(
                                session,
                                "GraderSystem",
                                enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(
                                        session,
                                        "GraderSystem",
                                        enterprise)
                                .chain(identityToken -> processDeleteStaff(
                                        session,
                                        serverMessage,
                                        system,
                                        identityToken))));
    }

    /**
     * Reactive entry point
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage msg = ensureServerMessage(null);
        try {
            // JsonProcessingException from perform is returned as a failed Uni instead of being
            // thrown to the caller.
            return perform(session, msg);
        } catch (JsonProcessingException e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processDeleteStaff(Mutiny.Session session,
                                         UWEServerMessage serverMessage,
                                         ISystems<?, ?> system,
                                         UUID... identityToken) {
        // Resolve staffId safely from action properties first, falling back to the message data
        UUID staffId = resolveStaffIdSafely(serverMessage);
        // With no usable id, the action logs the property map and the message data keys, or an
        // empty set when the message or its data is null, then fails with IllegalArgumentException
        // before any database lookup.
        if (staffId == null) {
            log.error("\u274c No staffId provided to DeleteStaffAction. Properties={}, MessageDataKeys={}",
                    getProperties(),
                    serverMessage != null && serverMessage.getData() != null
                            ? serverMessage.getData().keySet()
                            : Collections.emptySet());
            return Uni.createFrom().failure(new IllegalArgumentException("No staffId provided to DeleteStaffAction"));
        }

        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // A missing farm or packing shed fails the action, because the shed is needed
                    // before the staff member is saved.
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", serverMessage.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + serverMessage.getFarmId()));
                    }
                    PackingShed<?> packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    if (packingShed == null) {
                        log.error("\u274c PackingShed not found for ID: {}", serverMessage.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packingShed. ID: " + serverMessage.getPackshedId()));
                    }
                    return this.staffService.getStaff(session, staffId)
                            .chain(packingStaff -> {
                                if (packingStaff == null) {
                                    log.error("\u274c Staff not found for ID: {}", staffId);
                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find staff. ID: " + staffId));
                                }
                                // The record is kept and only its enabled flag is cleared;
                                // updateStaffMember saves it under the farm's name and the
                                // member's user name.
                                packingStaff.setEnabled(false);
                                packingStaff.getMissingGraderInformation(packingShed);
                                return this.staffService.updateStaffMember(session, farm.getName(), farm, packingStaff.getUserName(), packingStaff, system, identityToken)
                                        .onItem().invoke(() -> log.info("\u2705 Disabled staff member: {} ({})", packingStaff.getFullName(), packingStaff.getUserName()))
                                        .replaceWithVoid();
                            });
                });
    }
    // Try parse from action properties first; fall back to serverMessage.data
    private UUID resolveStaffIdSafely(UWEServerMessage serverMessage) {
        // The "staffId" property is tried first; if it is absent or not a UUID, such as "42", the
        // message data's "staffId" is tried next.
        Object prop = getProperty("staffId");
        UUID id = tryParseUUID(prop);
        if (id != null) return id;
        try {
            // Any error while reading the message data yields null, which processDeleteStaff turns
            // into an IllegalArgumentException failure.
            if (serverMessage == null || serverMessage.getData() == null) return null;
            Object val = serverMessage.getData().get("staffId");
            return tryParseUUID(val);
        } catch (Throwable t) {
            log.debug("\u26a0\ufe0f Unable to read staffId from serverMessage.data", t);
            return null;
        }
    }

    /**
     * A UUID instance is returned as is, and any other value is parsed from its String.valueOf
     * form. A well-formed UUID string parses, while "42" or an empty string makes fromString
     * throw, which is caught and gives null.
     */
    private static java.util.UUID tryParseUUID(Object value) {
        if (value == null) return null;
        if (value instanceof java.util.UUID u) return u;
        try {
            return java.util.UUID.fromString(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }
}
