/*
 * Handles the AddMeasurementGetStaffCount event bus message. It works out which staff members were
 * logged in at a grading station when a packing measurement was taken, and adds that list and its
 * count to the measurement. The handler opens an activity-master database session and passes the
 * message to consume. consume resolves farm, packing shed, packing session and station in turn,
 * failing on the first one it cannot find. It then edits the message's data map in place and
 * forwards it as an AddMeasurementUnitToSessionAction through the SessionUpdate publisher. The
 * event bus reply is "success" when consume completes, and a 500 failure carrying the error text
 * when it fails.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.StaffService;

@Log4j2
public class AddMeasurementGetStaffCountListener extends DefaultStaffListener
{
    /**
     * Named publisher that receives the enriched measurement as a session update action.
     */
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;
    @Inject
    private IStaffTimesheetService<?> timesheetService;
    
    @VertxEventDefinition(value = "AddMeasurementGetStaffCount",
            options = @VertxEventOptions(worker = false, workerPool = "add-measurement-worker-pool", workerPoolSize = 20))
    public Uni<Void> handleAddMeasurementGetStaffCount(Message<UWEServerMessage> message) {
        log.info("🔔 Add measurement get staff count event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", uwe -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🎛️ Processing measurement with session: {}", uwe.getItem1().hashCode());
                    
                    return consume(uwe.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process add measurement get staff count event", err);
                    message.fail(500, "AddMeasurementGetStaffCount - " + err.getMessage());
                });
    }
    
    /**
     * Any missing farm, packing shed, packing session or station ends the chain as an
     * IllegalStateException, which the handler turns into a 500 failure on the message.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📊 Processing measurement data for farm ID: {}", message.getFarmId());
        
        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }
                    
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Packing shed not found"));
                    }
                    
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                if (packingSession == null) {
                                    log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                }
                                
                                // The station number is read through toString, so it may arrive as
                                // a number or a string. A value that does not parse throws
                                // NumberFormatException inside chain, which Mutiny turns into a
                                // failure of the Uni.
                                Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
                                Station<?> station = packingSession.getStation(stationNumber);
                                if (station == null) {
                                    log.error("❌ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(new IllegalStateException("Station not found"));
                                }
                                
                                // Unchecked cast: the payload entry must already be a map. It is
                                // then bound to PackingMeasurementUnit so that its created date
                                // can pick the timesheets active at that time.
                                Map<String,Object> packingMeasurementUnitMap = (Map<String, Object>) message.getData().get("packingMeasurementUnit");
                                PackingMeasurementUnit pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                        .convertValue(packingMeasurementUnitMap, PackingMeasurementUnit.class);
                                
                                return timesheetService.getOrderedStationStaffLoggedInList(session, packingSession, station, pmu.getCreatedDate())
                                        .map(orderedStationStaffLoggedInList -> {
                                            // Collecting into a Set drops repeated member numbers.
                                            // Two timesheets for the same member count once.
                                            Set<Integer> staffInvolvedWithMeasurement = orderedStationStaffLoggedInList.stream()
                                                    .map(PackingStaffTimesheet::getStaffMemberNumber)
                                                    .collect(Collectors.toSet());
                                            
                                            // -10111 stands for unallocated staff; drop it when real staff are present
                                            if (staffInvolvedWithMeasurement.size() > 1) {
                                                staffInvolvedWithMeasurement.removeIf(i -> i.equals(StaffService.UnallocatedStaffNumber));
                                            }
                                            // An empty result is never published. It falls back to
                                            // the unallocated staff number alone, giving a count
                                            // of 1.
                                            if (staffInvolvedWithMeasurement.isEmpty()) {
                                                log.warn("⚠️ No staff involved with measurement, should assign to unallocated staff");
                                                staffInvolvedWithMeasurement.add(StaffService.UnallocatedStaffNumber);
                                            }
                                            
                                            int staffCount = staffInvolvedWithMeasurement.size();
                                            pmu.setStaffCountAtStation(staffCount);
                                            pmu.setStaffAtStation(staffInvolvedWithMeasurement.stream().toList());
                                            
                                            // The data map of the incoming message is overwritten
                                            // in place. The action built from it next therefore
                                            // carries the updated measurement unit, the staff
                                            // count and the staff ids.
                                            message.getData().put("packingMeasurementUnit",
                                                    IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(pmu, Map.class));
                                            message.getData().put("staffCount", staffCount);
                                            message.getData().put("involvedStaffIds", staffInvolvedWithMeasurement);
                                            
                                            PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(message);
                                            sia.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);
                                            
                                            log.trace("✅ Publishing measurement unit to session update with staff count: {}", staffCount);
                                            sessionUpdatePublisher.send(sia);
                                            
                                            // The map step has nothing to return; replaceWithVoid
                                            // below turns the null item into the method's
                                            // Uni<Void>.
                                            return null;
                                        });
                            });
                })
                .onItem().invoke(() -> log.info("✅ Successfully processed measurement data"))
                .onFailure().invoke(err -> log.error("❌ Error processing measurement data", err))
                .replaceWithVoid();
    }
}
