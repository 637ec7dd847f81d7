/*
 * Sends staff register entries over serial COM ports to graders that do not yet hold them. The
 * SetAllMissingStaff handler opens a session and calls consume. consume resolves the farm, takes
 * the packshed named in the message and loads the enabled staff, optionally narrowing them to a
 * selectedStaff list. For each staff member it builds one SaveStaffToRegisterMessage per grader
 * reported as missing. Messages are grouped by the COM port of the grader's server, and each port
 * keeps the Config of the first server seen on it. All groups are handed to the
 * MultiTimedComPortSender singleton under one name, and the sender is answered once
 * enqueueGroupsWithName returns.
 */
package za.co.pelbeto.staff.server.listeners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.staff.SaveStaffToRegisterMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.web.dto.StaffDTO;

@Log4j2
public class SetAllMissingStaffListener extends DefaultStaffListener {

    @VertxEventDefinition(value = "SetAllMissingStaff", options = @VertxEventOptions(
            worker = false,
            workerPool = "set-all-missing-worker-pool",
            workerPoolSize = 10
    ))
    public Uni<Void> handleSetAllMissingStaff(Message<UWEServerMessage> message) {
        log.trace("🔔 Set all missing staff event received");

        var factory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", (tuple) -> {
            UWEServerMessage messageData = message.body();
            log.trace("🏛️ Processing set all missing staff with session: {}", tuple.getItem1().hashCode());
            return consume(tuple.getItem1(), messageData);
        }).onItem().invoke(() -> {
            // This reply follows completion of consume, which happens right after the groups are
            // enqueued.
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process set all missing staff event", err);
            // A failure in the session, the farm lookup, the staff load or the enqueue is answered
            // with code 500 and the event name prefixed.
            message.fail(500, "SetAllMissingStaff - " + err.getMessage());
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session activeSession, UWEServerMessage message) {
        log.trace("👥 Processing set all missing staff for farm ID: {}", message.getFarmId());

        return getFarmWithEnterpriseChain(activeSession, message)
                .chain(farm -> {
                    // The packshed is chosen by the id carried in the message; its
                    // grader-to-server map and servers drive all the lookups below.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                    // Group messages by COM port, keeping one config per port
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                    // Holds one Config per port. Only the first server met on a port sets it,
                    // because entries are added with putIfAbsent.
                    Map<Integer, Config> perPortConfigs = new HashMap<>();

                    log.trace("📋 Preparing message groups for Set All Missing Staff");

                    IStaffService<?> iStaffService = IGuiceContext.get(IStaffService.class);
                    return iStaffService.getStaffEnabled(activeSession)
                            .chain(enabledStaff -> {
                                // If specific staff IDs are provided in message data, filter to only those
                                java.util.List<StaffDTO> selectedList = IJsonRepresentation.getObjectMapper().convertValue(message.getData().get("selectedStaff"), new TypeReference<java.util.List<StaffDTO>>() {});
                                java.util.List<PackingStaff> staffList;
                                if (selectedList != null) {
                                    try {
                                        // Entries without an id are dropped. For example, selected
                                        // ids 7, null and 9 give {7, 9}, so enabled staff 5, 7 and
                                        // 8 narrow to just 7.
                                        java.util.Set<Integer> selectedIds = selectedList.stream()
                                                .filter(dto -> dto.getStaffId() != null)
                                                .map(StaffDTO::getStaffId)
                                                .collect(java.util.stream.Collectors.toSet());
                                        staffList = enabledStaff.stream()
                                                .filter(ps -> ps.getStaffId() != null && selectedIds.contains(ps.getStaffId()))
                                                .collect(java.util.stream.Collectors.toList());
                                        log.trace("Filtered enabled staff to {} selected entries", staffList.size());
                                    } catch (Throwable t) {
                                        // If building the id set or filtering fails, every enabled
                                        // staff member is used instead.
                                        log.warn("Failed to decode selectedStaff from message; defaulting to all enabled staff", t);
                                        staffList = new java.util.ArrayList<>(enabledStaff);
                                    }
                                } else {
                                    staffList = new java.util.ArrayList<>(enabledStaff);
                                }
                                // Sorting by staff id means that, within each port group, messages
                                // follow ascending staff id, because the outer loop walks staff
                                // and the inner loop walks that person's missing graders.
                                staffList.sort(java.util.Comparator.comparing(PackingStaff::getStaffId));

                                log.trace("👥 Processing {} staff members for missing grader details", staffList.size());

                                int messageCount = 0;
                                for (PackingStaff staff : staffList) {
                                    // This is the set of graders in this packshed that the staff
                                    // member is reported as missing. An empty set adds nothing for
                                    // that person.
                                    Set<Grader> missingGraders = staff.getMissingGraderInformation(packingShed);
                                    for (Grader grader : missingGraders) {
                                        // The grader number maps to a server number through the
                                        // packshed, then to the Server, whose connection gives the
                                        // COM port used for grouping.
                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                        Server server = packingShed.getServer(serverNumber);
                                        int comPort = server.getConnection().getComPort();

                                        // Register per-port config based on the server's properties
                                        UWEGraderConnectionProperties<?> props = server.getProperties();
                                        // Retry, delay and timeout come from the server's general
                                        // message properties. Later servers on the same port do
                                        // not replace them.
                                        perPortConfigs.putIfAbsent(comPort, new Config(
                                                props.getGeneralMessageRetry(),
                                                props.getGeneralMessageDelay(),
                                                props.getGeneralMessageTimeout()));

                                        // Each message also carries the same server properties,
                                        // the COM port and the server number.
                                        SaveStaffToRegisterMessage cs = new SaveStaffToRegisterMessage(props.getGeneralMessageDelay(),props.getGeneralMessageRetry(),props.getGeneralMessageTimeout(),props.getGeneralMessageRetry(),comPort, server.getServerNumber());
                                        cs.setGraderNumber(grader.getGraderNumber());
                                        cs.setStaffName(staff.getShortName());
                                        cs.setStaffNumber(staff.getStaffId());
                                        cs.setLast6HexDigits(staff.getRFIDHex());
                                        // This is called only after the grader number, short name,
                                        // staff number and RFID hex digits have been set.
                                        cs.generateMessage();

                                        // Example: two staff each missing grader 1 (server on COM
                                        // 3) and grader 4 (server on COM 5) give {3: [s1g1, s2g1],
                                        // 5: [s1g4, s2g4]} and a messageCount of 4.
                                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                        messageCount++;

                                        log.trace("➕ Added save staff message for staff: {} to grader: {} on server: {}",
                                                staff.getFullName(), grader.getGraderNumber(), server.getServerNumber());
                                    }
                                }

                                log.trace("📊 Created {} messages for missing staff grader details", messageCount);

                                // Dispatch the per-port message groups under one name
                                try {
                                    // The arguments follow the same order as the per-port configs
                                    // (retry 2, delay 3000, timeout 5000). This config is passed
                                    // alongside the groups to enqueueGroupsWithName.
                                    Config defaultCfg = new Config(2, 3000L, 5000L);
                                    // Pre-register senders for affected ports with their server's config
                                    perPortConfigs.forEach((port, cfg) -> {
                                        try {
                                            MultiTimedComPortSender.getInstance().getOrCreateSender(port, cfg);
                                        } catch (Throwable t) {
                                            log.warn("Failed to register sender for COM {} with per-port config", port, t);
                                        }
                                    });
                                    MultiTimedComPortSender.getInstance()
                                            .enqueueGroupsWithName("Set All Missing Staff", comMessageSpecs, defaultCfg);
                                    log.trace("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                } catch (Throwable t) {
                                    log.error("❌ Failed to enqueue set all missing staff", t);
                                    // An enqueue failure becomes a failed Uni, which the handler
                                    // reports as a 500.
                                    return Uni.createFrom().failure(t);
                                }

                                return Uni.createFrom().voidItem();
                            });
                });
    }
}
