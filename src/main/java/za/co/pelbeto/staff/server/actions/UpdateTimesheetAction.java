/*
 * Applies new start or end times to one staff timesheet of a packing session and saves it through
 * the timesheet service, then publishes a calendar edit with the saved timesheet. The enterprise,
 * system, token and farm are looked up first because the save needs them, and the packing session,
 * timesheet and staff member must each exist or the Uni fails with an IllegalStateException naming
 * what is missing. Only the times present in the data change.
 */
package za.co.pelbeto.staff.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * Saves the new times (data "startTime", "endTime", ISO date-times with an offset) of the timesheet
 * that data "timeSheetId", "staffNumber" and "stationNumber" name, and tells the calendar.
 */
@StaffActionable(StaffAction.UpdateTimesheet)
@Log4j2
public class UpdateTimesheetAction extends DefaultStaffAction<UpdateTimesheetAction> {

    /**
     * Publisher for calendar edits, used only after the save succeeds.
     */
    @Inject
    @Named("EditTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> editTimeSheetToCalendar;

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        Map<String, Object> data = serverMessage.getData();
        // A missing id or number becomes the text "null" and throws here, before any Uni is built,
        // so performReactive throws rather than returning a failure.
        UUID timeSheetId = UUID.fromString(String.valueOf(data.get("timeSheetId")));
        Integer staffNumber = Integer.valueOf(String.valueOf(data.get("staffNumber")));
        Integer stationNumber = Integer.valueOf(String.valueOf(data.get("stationNumber")));
        // Each step is nested so the later ones can use the farm, system, token, packing session
        // and timesheet at once.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, serverMessage.getFarmId(), system, token)
                                        .chain(farm -> packingSessionService.getSession(session, serverMessage.getPackingSessionId())
                                                .onItem().ifNull().failWith(() -> new IllegalStateException("Cannot find packing session. ID: " + serverMessage.getPackingSessionId()))
                                                .chain(packingSession -> timesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timeSheetId)
                                                        .onItem().ifNull().failWith(() -> new IllegalStateException("Cannot find timesheet. ID: " + timeSheetId))
                                                        .chain(timesheet -> staffService.getStaff(session, staffNumber)
                                                                .onItem().ifNull().failWith(() -> new IllegalStateException("Cannot find staff. Number: " + staffNumber))
                                                                .chain(staff -> {
                                                                    // Each time is parsed only when its key is present,
                                                                    // so a request may move just one end. Text without
                                                                    // an offset throws DateTimeParseException inside the
                                                                    // chain and fails the Uni before anything is saved.
                                                                    if (data.get("startTime") != null) {
                                                                        timesheet.setStartDateTime(OffsetDateTime.parse(data.get("startTime").toString()));
                                                                    }
                                                                    if (data.get("endTime") != null) {
                                                                        timesheet.setEndDateTime(OffsetDateTime.parse(data.get("endTime").toString()));
                                                                    }
                                                                    // The station is taken from the packing session by
                                                                    // the given station number, which can differ from
                                                                    // the timesheet's current station.
                                                                    return timesheetService.updateTimesheet(session, farm, staff, packingSession.getStation(stationNumber),
                                                                            packingSession, timesheet, null, system, token);
                                                                })))))))
                .invoke(updated -> {
                    log.info("\u270f\ufe0f Updated timesheet {} of staff number {}", timeSheetId, staffNumber);
                    UWEServerMessage calendarMessage = new UWEServerMessage();
                    UweServerMessagePropagation.populate(serverMessage, calendarMessage, PropagationPolicy.SET_IF_ABSENT);
                    calendarMessage.getData().put("timeSheet", updated);
                    editTimeSheetToCalendar.send(calendarMessage);
                })
                .replaceWithVoid();
    }
}
