/*
 * Sends one staff timesheet to the requesting web client for editing. handleStaffTimeSheetToWeb
 * opens an activity-master session and calls consume. consume builds a blank timesheet when no
 * timeSheetId is given, or else loads the stored one for the packing session. sendTimesheetToWeb
 * then maps the timesheet to a DTO and publishes it through the DataToWebClient publisher. The
 * sender gets "success" when consume completes, or a 500 failure with the error message.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;
import za.co.pelbeto.staff.server.StaffService;

@Log4j2
public class StaffTimeSheetToWebListener extends DefaultStaffListener {
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition(value = "StaffTimeSheetToWeb", options = @VertxEventOptions(worker = false, workerPool = "staff-timesheet-worker-pool", workerPoolSize = 10))
    public Uni<Void> handleStaffTimeSheetToWeb(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Staff timesheet to web event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                UWEServerMessage serverMessage = message.body();
                log.debug("\ud83c\udfdb\ufe0f Processing staff timesheet to web with session: {}", tuple.getItem1().hashCode());
                return consume(tuple.getItem1(), serverMessage);
            })
            .onItem().invoke(() -> message.reply("success"))
            .onFailure().invoke(err -> {
                log.error("\u274c Failed to process staff timesheet to web event", err);
                message.fail(500, "StaffTimeSheetToWeb - " + err.getMessage());
            });
    }

    @Override
    public Uni<Void> consume(org.hibernate.reactive.mutiny.Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udccb Processing staff timesheet to web");
        // A missing timeSheetId means a new entry, whose blank timesheet starts at the current
        // time. An id that is not a UUID makes UUID.fromString throw IllegalArgumentException
        // before any lookup.
        Object timeSheetId = message.getData().get("timeSheetId");
        if (timeSheetId == null) {
            log.debug("\ud83c\udd95 Creating new timesheet with default values");
            PackingStaffTimesheet staffTimeSheet = new PackingStaffTimesheet();
            staffTimeSheet.setStartDateTime(OffsetDateTime.now());
            return sendTimesheetToWeb(message, staffTimeSheet);
        }

        log.trace("\ud83d\udd0d Looking up timesheet with ID: {}", timeSheetId);
        IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        return timesheetService.getStaffTimeSheet(session, message.getPackingSessionId(), UUID.fromString(timeSheetId.toString()))
            .chain(staffTimeSheet ->
            {
                // A missing timesheet, or one for the unallocated staff number, ends without
                // sending anything, yet the sender still gets a success reply.
                if (staffTimeSheet == null) {
                    log.warn("\u26a0\ufe0f Timesheet not found for ID: {}", timeSheetId);
                    return Uni.createFrom().voidItem();
                }

                if (staffTimeSheet.getStaffMemberNumber().equals(StaffService.UnallocatedStaffNumber)) {
                    log.warn("\u26a0\ufe0f Cannot edit the unallocated staff member");
                    return Uni.createFrom().voidItem();
                }

                return sendTimesheetToWeb(message, staffTimeSheet);
            });
    }

    /**
     * Builds a fresh outgoing message and leaves the incoming one unchanged, copying fields from
     * it with the SET_IF_ABSENT policy.
     */
    private Uni<Void> sendTimesheetToWeb(UWEServerMessage message, PackingStaffTimesheet staffTimeSheet) {
        UWEServerMessage uweServerMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.setSuccess(true);
        Map<String, Object> data = uweServerMessage.getData();
        // socketId always comes from the incoming message, replacing any value copied by populate.
        data.put("socketId", message.getSocketId());
        // The default listener name is used only when the data map holds no non-null value for it
        // after propagation.
        if (!data.containsKey("listener-name") || data.get("listener-name") == null) {
            data.put("listener-name", "staff-timesheet-by-id");
        }
        StaffTimesheetDTO dto = TypeMappings.INSTANCE.toStaffTimeSheetEventDTO(staffTimeSheet);
        uweServerMessage.getData().put("data", dto);

        log.trace("\ud83d\udce4 Publishing timesheet to web for timesheet ID: {}", staffTimeSheet.getId());
        // The result of send is not awaited; the returned Uni completes at once.
        dataToWebClientPublisher.send(uweServerMessage);
        return Uni.createFrom().voidItem();
    }

}
