/*
 * Handles the "DeleteStationTimesheetRequestListener" event by removing, for one station in a
 * packing session, the timesheets of every enabled staff member. consume parses "stationNumber",
 * resolves the farm through the inherited getFarmWithEnterpriseChain, loads the packing session
 * and checks that the station exists in it. It then loads all enabled staff, collects their IDs
 * into a set, and calls removeTimeSheets once per ID. These calls are chained so they run one
 * after another on the same session. The handler replies "success" when that chain finishes and
 * fails the message with 500 on any error.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;

@Log4j2
public class DeleteStationsStaffTimeSheetListener extends DefaultStaffListener
{

    /**
     * Registers under "DeleteStationTimesheetRequestListener"; a station number that is absent
     * from the session still gets a "success" reply.
     */
    @VertxEventDefinition(
            value = "DeleteStationTimesheetRequestListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "delete-station-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleDeleteStationTimesheetRequest(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Delete station timesheet request event received");
        Mutiny.SessionFactory sessionFactory = com.guicedee.client.IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(
                BootConfigServer.applicationName,
                "GraderSystem",
                t -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete station timesheet request with session: {}", t.getItem1().hashCode());

                    return consume(t.getItem1(), serverMessage);
                }
        ).onItem().invoke(voidMessage ->
                {
                    message.reply("success");
                }
        ).onFailure().invoke(err -> {
            log.error("❌ Failed to process delete station timesheet request event", err);
            message.fail(500, "DeleteStationTimesheetRequestListener - " + err.getMessage());
        });
    }

    /**
     * Precondition: data holds "stationNumber" as a value whose toString parses as an integer. A
     * missing key or text such as "A3" fails before any lookup.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("🗑️ Processing station timesheet deletion for farm ID: {}", message.getFarmId());

        Integer stationNumber;

        // A missing key throws on toString and non-numeric text throws in Integer.valueOf; both
        // become an IllegalArgumentException failure, so no database work starts.
        try {
            stationNumber = Integer.valueOf(message.getData().get("stationNumber")
                                                   .toString());
        } catch (Exception e) {
            log.error("❌ Invalid station number in message data", e);
            return Uni.createFrom()
                      .failure(new IllegalArgumentException("Invalid station number"));
        }

        return getFarmWithEnterpriseChain(session, message).chain(farm -> {
            farm.getPackingShed(message.getPackshedId());
            return packingSessionService.getSession(session, message.getPackingSessionId())
                                        .chain(packingSession -> {
                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                                            // Get station
                                            Station<?> station = packingSession.getStation(stationNumber);
                                            // An unknown station is not an error: the chain
                                            // completes empty, nothing is removed, and the sender
                                            // still receives "success".
                                            if (station == null) {
                                                log.warn("⚠️ Station not found for number: {}", stationNumber);
                                                return Uni.createFrom()
                                                          .voidItem();
                                            }

                                            // Get all enabled staff and collect their IDs
                                            return staffService.getStaffEnabled(session)
                                                               .chain(enabledStaff -> {


                                                                   // The set drops duplicate staff IDs so each staff
                                                                   // member is processed once. HashSet iteration order
                                                                   // is unspecified, so removals do not follow the
                                                                   // order of the staff list.
                                                                   Set<Integer> enabledStaffIds = new HashSet<>();
                                                                   for (PackingStaff packingStaff : enabledStaff) {
                                                                       enabledStaffIds.add(packingStaff.getStaffId());
                                                                   }


                                                                   // Process each staff member sequentially
                                                                   Uni<Void> result = Uni.createFrom()
                                                                                         .voidItem();
                                                                   // Each removeTimeSheets call starts only after the
                                                                   // previous one completes, so the single Mutiny
                                                                   // session never runs two operations at once. For IDs
                                                                   // {3, 7} the chain runs void, then remove(3), then
                                                                   // remove(7). If remove(3) fails, remove(7) never
                                                                   // runs and the failure propagates. With no enabled
                                                                   // staff, the result is the initial void item.
                                                                   for (Integer staffId : enabledStaffIds) {
                                                                       // Create a reference for the lambda
                                                                       final Integer currentStaffId = staffId;
                                                                       result = result.chain(ignored ->
                                                                                                     staffTimesheetService.removeTimeSheets(session, packingSession.getId(), currentStaffId, stationNumber)
                                                                                                                          .onItem()
                                                                                                                          .invoke(removed -> log.trace("🗑️ Removed timesheets for staff ID: {} at station: {}",
                                                                                                                                  currentStaffId, stationNumber))
                                                                                                                          .replaceWithVoid()
                                                                                            );
                                                                   }

                                                                   return result;
                                                               });
                                        });
        }).onItem().invoke(() -> log.trace("✅ Successfully processed station timesheet deletion"))
          .onFailure()
          .invoke(err -> log.error("❌ Error processing station timesheet deletion", err));
    }
}
