/*
 * Handles the CreateStaff event-bus event by creating or updating a packing staff member from the
 * map in the message's data. The handler opens a session, passes it to consume, then replies
 * "success" or fails the message with code 500. consume resolves the farm, converts the data to a
 * StaffDTO with the default ObjectMapper, and looks the staff member up by that ID to choose
 * between createNewStaff and updateExistingStaff. Both paths mark the member enabled and fetch the
 * enterprise, the GraderSystem system and its token, in that order. When the member has a
 * non-empty RF tag string, both run handleRfidTag, which clears the same RFID from the first other
 * enabled staff member that holds it.
 */
package za.co.pelbeto.staff.server.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import jakarta.persistence.NoResultException;

import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffDTO;

@Log4j2
public class CreateStaffListener extends DefaultStaffListener {
    /**
     * Used only by handleRfidTag, to look up the other staff member by ID before that member is
     * updated.
     */
    @Inject
    private IInvolvedPartyService<?> involvedPartyService;

    @VertxEventDefinition(value = "CreateStaff", options = @VertxEventOptions(worker = false, workerPool = "create-staff-worker-pool", workerPoolSize = 1))
    public Uni<Void> handleCreateStaff(Message<UWEServerMessage> message) {

        log.info("🔔 Create staff event received");
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName,
                        "GraderSystem", (tuple) -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🏛️ Processing create staff with session: {}", tuple.getItem1().hashCode());
                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                }).onFailure().invoke(err -> {
                    log.error("❌ Failed to process create staff event", err);
                    message.fail(500, "CreateStaff - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.debug("👤 Processing staff creation for farm ID: {}", serverMessage.getFarmId());
        // A null farm fails the whole Uni with IllegalStateException, so the handler replies with
        // code 500.
        return getFarmWithEnterpriseChain(session, serverMessage)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", serverMessage.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }

                    Map<String, Object> staffMap = serverMessage.getData();
                    ObjectMapper objectMapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                    // Data keys are mapped onto StaffDTO properties by the injected default
                    // mapper, so its configuration decides how unknown or missing keys are
                    // handled.
                    StaffDTO staffDTO = objectMapper.convertValue(staffMap, StaffDTO.class);

                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                    // The lookup result decides the path: no staff member for the DTO's staff ID
                    // leads to createNewStaff, and a found one leads to updateExistingStaff.
                    return staffService.getStaff(session, staffDTO.getStaffId())
                            .chain(staff -> {
                                var uweServerMessage  = new UWEServerMessage();
                                UweServerMessagePropagation.populate(serverMessage, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                                if (staff == null) {
                                    log.info("👤 Creating new staff member with ID: {}", staffDTO.getStaffId());
                                    return createNewStaff(session, farm, staffDTO, staffService, serverMessage);
                                } else {
                                    log.info("👤 Updating existing staff member with ID: {}", staffDTO.getStaffId());
                                    return updateExistingStaff(session, farm, staffDTO, staff, staffService, serverMessage);
                                }
                            });
                })
                .onItem().invoke(() -> log.trace("✅ Successfully processed staff creation/update"))
                .onFailure().invoke(err -> log.error("❌ Error processing staff creation/update", err))
                .replaceWithVoid();
    }

    /**
     * Creates a staff member from the DTO, clears a clashing RFID from another member if needed,
     * and completes empty once the creation chain has finished.
     */
    private Uni<Void> createNewStaff(Mutiny.Session session, Farm<?> farm, StaffDTO staffDTO,
                                     IStaffService<?> staffService, UWEServerMessage serverMessage) {
        staffDTO.setEnabled(true);
        PackingStaff staff = TypeMappings.INSTANCE.toStaff(staffDTO);
        // A fresh random UUID is set after mapping, replacing any ID the mapping produced.
        staff.setId(UUID.randomUUID());
        staff.getMissingGraderInformation(farm.getSystemPackingShed());
        // The enterprise is resolved by application name, and then the system and its identity
        // token are resolved against it, because both lookups take the enterprise.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> staffService.createStaffMember(session, farm.getName(), farm,
                                                staff.getUserName(), staff, system, identityToken)
                                        .chain(createdStaff -> {
                                            // handleRfidTag resolves to the same staff object it
                                            // receives, so the next step gets the created member
                                            // whether or not a tag was present.
                                            if (!Strings.isNullOrEmpty(createdStaff.getRfTagString())) {
                                                log.debug("🔑 Processing RFID tag for staff: {}", createdStaff.getFullName());
                                                return handleRfidTag(session, farm, createdStaff, staffService, system, identityToken);
                                            }
                                            return Uni.createFrom().item(createdStaff);
                                        })
                                        .chain(createdStaff -> {

                                var uweServerMessage  = new UWEServerMessage();
                                UweServerMessagePropagation.populate(serverMessage, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                                uweServerMessage.setSendToGroup(true);
                                uweServerMessage.setFarmId(farm.getId());
                                uweServerMessage.setPackshedId(serverMessage.getPackshedId());
                                uweServerMessage.setPackingSessionId(serverMessage.getPackingSessionId());
                                uweServerMessage.setGroupName("LoadStaffToWeb");
                            return Uni.createFrom().voidItem();
                        }
                        ))));
    }

    /**
     * Maps the DTO onto the stored entity and continues with the object that updateStaff returns,
     * not the one passed in.
     */
    private Uni<Void> updateExistingStaff(Mutiny.Session session, Farm<?> farm, StaffDTO staffDTO,
                                          PackingStaff staff, IStaffService<?> staffService,
                                          UWEServerMessage serverMessage) {
        staffDTO.setEnabled(true);
        PackingStaff updatedStaff = TypeMappings.INSTANCE.updateStaff(staff, staffDTO);
        updatedStaff.getRfTagString();
        updatedStaff.getMissingGraderInformation(farm.getSystemPackingShed());
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> {
                                    // A non-empty tag string first frees the RFID from any other
                                    // holder, and only then is this member saved.
                                    Uni<PackingStaff> handled = Strings.isNullOrEmpty(updatedStaff.getRfTagString())
                                            ? Uni.createFrom().item(updatedStaff)
                                            : handleRfidTag(session, farm, updatedStaff, staffService, system, identityToken);
                                    // The cache is updated with the entity returned by
                                    // updateStaffMember, so it gets the saved state rather than
                                    // the object before persistence.
                                    return handled.chain(processedStaff -> staffService.updateStaffMember(session, farm.getName(), farm,
                                                    processedStaff.getUserName(), processedStaff, system, identityToken)
                                            .chain(persisted -> staffService.updateCache(session, farm.getName(), farm,
                                                    persisted.getUserName(), persisted, system, identityToken)))
                                            .replaceWithVoid();
                                })));
    }

    /**
     * Loads all enabled staff and returns the given staff member unchanged. If another enabled
     * member has the same RFID hex, that member's RFID and tag string are cleared and saved before
     * the result resolves. For example, if A is saved with hex X and enabled member B also has X,
     * B is saved without a tag and A is returned for the caller to persist. The given staff
     * member's getRFIDHex result is dereferenced, so it must not be null here.
     */
    private Uni<PackingStaff> handleRfidTag(Mutiny.Session session, Farm<?> farm, PackingStaff staff,
                                            IStaffService<?> staffService, ISystems<?, ?> system,
                                            UUID... identityToken) {
        return staffService.getStaffEnabled(session)
                .chain(enabledStaff -> {
                    Uni<PackingStaff> result = Uni.createFrom().item(staff);
                    // Clear the tag from the first other enabled staff member holding the same RFID
                    for (PackingStaff packingStaff : enabledStaff) {
                        // The ID check stops a member from matching itself on update. The return
                        // inside the loop means only the first other holder found is cleared.
                        if (staff.getRFIDHex().equals(packingStaff.getRFIDHex()) && !staff.getId().equals(packingStaff.getId())) {
                            packingStaff.setRfid(null);
                            packingStaff.setRfTagString(null);
                            packingStaff.getMissingGraderInformation(farm.getSystemPackingShed());
                            PackingStaff staffToUpdate = packingStaff;
                            // The findByID result is discarded; it only has to complete before
                            // updateStaffMember runs.
                            return involvedPartyService.findByID(session, packingStaff.getId())
                                    .onFailure(NoResultException.class).invoke(() -> {
                                        log.warn("Not updating pre-existing hex for [{}] on {}", staffToUpdate.getFullName(), farm.getName());
                                    })
                                    .chain(ignored -> staffService.updateStaffMember(session, farm.getName(), farm,
                                                    staffToUpdate.getUserName(), staffToUpdate, system, identityToken)
                                            .onItem().invoke(() -> log.debug("🔧 Removed pre-existing hex for [{}] on {}", staffToUpdate.getFullName(), farm.getName()))
                                            .onItem().transform(updated -> staff));
                        }
                    }
                    // Reached only when no other enabled member shares the hex, so nothing besides
                    // the given staff member is touched.
                    return result;
                });
    }

}
