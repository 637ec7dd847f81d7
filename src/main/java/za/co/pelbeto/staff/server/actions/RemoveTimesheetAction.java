/*
 * Reads the timesheet and staff ids from the message, finds the packing session, removes the
 * timesheet if it still exists, then publishes a calendar delete for it. A missing packing session
 * fails the Uni; a missing timesheet does not, so the calendar is told either way.
 */
package za.co.pelbeto.staff.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * Removes the timesheet that data "timeSheetId" and "staffNumber" name from its packing session's
 * list (when "ClearAllTimesheetsRequestListener" removed it already, nothing is left to remove) and
 * tells the calendar that it is gone.
 */
@StaffActionable(StaffAction.RemoveTimesheet)
@Log4j2
public class RemoveTimesheetAction extends DefaultStaffAction<RemoveTimesheetAction> {

    @Inject
    @Named("DeleteTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> deleteTimeSheetToCalendar;

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        // Values pass through String.valueOf, so text and other types both work; a missing key
        // becomes "null" and UUID.fromString or Integer.valueOf throws here, before any Uni is
        // built, so performReactive throws rather than returning a failure.
        UUID timeSheetId = UUID.fromString(String.valueOf(serverMessage.getData().get("timeSheetId")));
        Integer staffNumber = Integer.valueOf(String.valueOf(serverMessage.getData().get("staffNumber")));
        return packingSessionService.getSession(session, serverMessage.getPackingSessionId())
                .onItem().ifNull().failWith(() -> new IllegalStateException("Cannot find packing session. ID: " + serverMessage.getPackingSessionId()))
                .chain(packingSession -> timesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timeSheetId)
                        .chain(timesheet -> timesheet == null
                                ? Uni.createFrom().item(new PackingStaffTimesheet().setId(timeSheetId).setStaffMemberNumber(staffNumber))
                                : timesheetService.removeTimesheet(session, null, packingSession, timesheet)))
                .invoke(removed -> {
                    log.info("\ud83d\uddd1\ufe0f Removed timesheet {} of staff number {}", timeSheetId, staffNumber);
                    UWEServerMessage calendarMessage = new UWEServerMessage();
                    // The new message takes fields from the incoming one under SET_IF_ABSENT, then
                    // carries the removed timesheet under "timeSheet".
                    UweServerMessagePropagation.populate(serverMessage, calendarMessage, PropagationPolicy.SET_IF_ABSENT);
                    calendarMessage.getData().put("timeSheet", removed);
                    deleteTimeSheetToCalendar.send(calendarMessage);
                })
                .replaceWithVoid();
    }
}
