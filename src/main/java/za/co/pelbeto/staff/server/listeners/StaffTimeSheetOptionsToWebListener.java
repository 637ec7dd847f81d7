/*
 * Answers a request for the calendar options of a packing session's timesheet view.
 * handleStaffTimeSheetOptionsToWeb opens an activity-master session and calls consume. consume
 * loads the farm and the packing session, builds a FullCalendar options DTO from the session's
 * dates, and sends it to the requesting socket through the DataToWebClient publisher. The sender
 * gets "success", or a 500 failure carrying the error message.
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

import java.time.LocalDateTime;
import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsDTO;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsVisibleRangeDTO;

@Log4j2
public class StaffTimeSheetOptionsToWebListener extends DefaultStaffListener implements TimeMappings {
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Any failure from loading or from building the DTO reaches onFailure and fails the message
     * with code 500.
     */
    @VertxEventDefinition(value = "StaffTimeSheetOptionsToWeb", options = @VertxEventOptions(worker = false, workerPool = "staff-timesheet-options-worker-pool", workerPoolSize = 10))
    public Uni<Void> handleStaffTimeSheetOptionsToWeb(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Staff timesheet options to web event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                UWEServerMessage serverMessage = message.body();
                log.trace("\ud83c\udfdb\ufe0f Processing staff timesheet options to web with session: {}", tuple.getItem1().hashCode());
                return consume(tuple.getItem1(), serverMessage);
            })
            .onItem().invoke(() -> message.reply("success"))
            .onFailure().invoke(err -> {
                log.error("\u274c Failed to process staff timesheet options to web event", err);
                message.fail(500, "StaffTimeSheetOptionsToWeb - " + err.getMessage());
            });
    }

    @Override
    public Uni<Void> consume(org.hibernate.reactive.mutiny.Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udcc5 Processing staff timesheet options to web for farm ID: {}", message.getFarmId());
        return getFarmWithEnterpriseChain(session, message)
            .chain(farm ->
            {
                farm.getPackingShed(message.getPackshedId());
                return packingSessionService.getSession(session, message.getPackingSessionId())
                    .chain(packingSession ->
                    {
                        try {
                            FullCalendarDynamicOptionsDTO optionsDTO = new FullCalendarDynamicOptionsDTO();
                            // The valid range runs from the planning date to the end date, or to
                            // today while the session has no end date; scrollTime follows the same
                            // rule using the current time. Example: an open session planned some
                            // days ago shows from its planning day up to today and scrolls to now.
                            // A null planning date throws here and becomes a failed Uni.
                            optionsDTO.setValidRange(new FullCalendarDynamicOptionsVisibleRangeDTO()
                                .setStart(packingSession.getPlanningDate().toLocalDate())
                                .setEnd(packingSession.getEndDate() == null ? LocalDateTime.now().toLocalDate() : packingSession.getEndDate().toLocalDate())
                            );
                            optionsDTO.setScrollTime(packingSession.getEndDate() == null ? LocalDateTime.now() : packingSession.getEndDate().toLocalDateTime());
                            message.setSuccess(true);
                            message.setData(new HashMap<>());
                            message.getData().put("socketId", message.getSocketId());
                            message.getData().put("listener-name", "sessionTimesheetsOptions");
                            message.getData().put("data", optionsDTO);

                            log.trace("\ud83d\udce4 Publishing staff timesheet options to web");
                            // The result of send is ignored; the Uni below completes straight
                            // after the call.
                            dataToWebClientPublisher.send(message);
                            return Uni.createFrom().voidItem();
                        } catch (Exception e) {
                            log.error("\u274c Error preparing staff timesheet options", e);
                            return Uni.createFrom().failure(e);
                        }
                    });
            })
            .onItem().invoke(() -> log.trace("\u2705 Successfully processed staff timesheet options to web"))
            .onFailure().invoke(err -> log.error("\u274c Error processing staff timesheet options to web", err));
    }

}
