/*
 * Runs repeating statistics sweeps over a packing shed's grader servers. Each cycle loads the farm
 * and the current packing session and works out which grader numbers are active. It then builds
 * one GetStatistics message per enabled, active grader on every open non-scanner COM port and
 * enqueues them as a group named "Server Sweep". A listener registered once with the shared sender
 * reacts when a "Server Sweep" group completes. If the started flag is still set, it publishes a
 * RequestGSTStartTaskGroup message. setStartedReactive, which is also called from port error
 * handling, clears that flag to end the loop.
 */
package za.co.pelbeto.messaging.server.senders;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.GetStatistics;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Sweeps the packing shed's grader servers for statistics, working from the farm config
 */
@Log4j2
@Singleton
public class ServerSweepTimer implements IUWESystem
{
    /**
     * The started flag read by the completion listener to decide whether another cycle is
     * requested. Each sweep call sets it, and setStartedReactive changes it.
     */
    private boolean started;
    // Ensures only a single group-completion listener is registered across lifecycle
    private final Object completionLock = new Object();
    /**
     * Once this is non-null, the completion listener is never registered again.
     */
    private AutoCloseable groupCompletionSubscription;
    
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroupPublisher;

    /**
     * Builds one sweep cycle. Every early exit completes empty without enqueuing anything, so no
     * group completes and no next cycle is requested from this call.
     */
    public Uni<Void> getGSTSweepTaskGroupReactive(Mutiny.Session session)
    {
        log.trace("🚀 Starting GST sweep using MultiTimedComPortSender");
        // The flag is set before the session check, so a skipped cycle still leaves the timer
        // marked as started.
        this.started = true;
        
        // Require session id before we proceed
        UUID sysSessionId = getSystemPackingSessionId();
        // Without a current session id, the completion listener is not even registered.
        if (sysSessionId == null)
        {
            log.warn("⚠️ No current system packing session id; skipping GST sweep cycle");
            return Uni.createFrom().voidItem();
        }
        // Register the group-completion listener once; it dispatches the next sweep cycle
        ensureGroupCompletionListener();
        
        // Resolve services
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        // Looks up the enterprise, then the GraderSystem system and its token in order. The farm
        // and the packing session are then fetched together, and both are paired into a tuple.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                           .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                                                                  .chain(token -> Uni.combine()
                                                                                                                                    .all()
                                                                                                                                    .unis(farmService.getFarm(session, getSystemFarmId(), system, token),
                                                                                                                                          packingSessionService.getSession(session, sysSessionId))
                                                                                                                                    .asTuple())))
                                .chain(tuple -> {
            Farm<?> farm = tuple.getItem1();
            PackingSession<? extends PackingSession<?>> packingSession = tuple.getItem2();
            UUID packingShedId = getSystemPackingShedId();
            PackingShed<?> packingShed = farm.getPackingShed(packingShedId);
            
            // Derive active grader numbers from session stations (station number + 1 => grader number)
            Set<Integer> activeGraderNumbers = new TreeSet<>();
            // Active grader numbers are station numbers plus one. For example, station 0 on an
            // enabled line gives grader 1. Null entries, disabled or missing lines and missing
            // stations are skipped. A failure part-way keeps whatever was already added.
            try
            {
                var stationsToLineMap = packingSession.getStationsToLineMap();
                if (stationsToLineMap != null)
                {
                    for (var e : stationsToLineMap.entrySet())
                    {
                        var stationNumber = e.getKey();
                        var lineId = e.getValue();
                        if (stationNumber == null || lineId == null) continue;
                        var line = packingSession.getLine(lineId);
                        if (line == null || !line.isEnabled()) continue;
                        var station = line.getStation(stationNumber);
                        if (station == null) continue;
                        activeGraderNumbers.add(stationNumber + 1);
                    }
                }
            } catch (Throwable t)
            {
                log.warn("⚠️ Failed deriving active grader numbers for session; defaulting to enabled graders per server", t);
            }
            
            // Group message specs by COM port
            Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
            Map<Integer, Config> perPortConfigs = new TreeMap<>();
            // Takes a sorted snapshot of the known port numbers, so ports are visited in ascending
            // order.
            var openPorts = new TreeSet<>(ComPortConnection.PORT_CONNECTIONS.keySet());
            for (Integer comPort : openPorts)
            {
                
                Server server = packingShed.getServer(comPort, true);
	            UWEGraderScannerDefinition scanner = packingShed.getScanner(comPort) ;
				// Scanner ports are skipped before the server lookup, so they never end the cycle.
				if(scanner != null) {
                    continue;
				}
                // One non-scanner port without a server ends the whole cycle, not only that port.
                if (server == null)
                {
                    log.warn("⚠️ Server not found for COM port - not starting sweep : {}", comPort);
                    return Uni.createFrom().voidItem();
                }
                
                UWEGraderConnectionProperties<?> props = server.getProperties();
                try
                {
                    // Each value falls back on its own: 2 retries, a 3000 ms delay and a 2500 ms
                    // timeout. Every per-port config also waits the full timeout after sending,
                    // always succeeds and waits only for the current try.
                    double retry = (props == null || props.getGetStatisticsMessageRetry() == null) ? 2 : props.getGetStatisticsMessageRetry();
                    long delayMs = (props == null || props.getGetStatisticsMessageDelay() == null) ? 3000L : props.getGetStatisticsMessageDelay();
                    long timeoutMs = (props == null || props.getGetStatisticsMessageTimeout() == null) ? 2500L : props.getGetStatisticsMessageTimeout();
                    perPortConfigs.put(comPort,
                            new Config(retry, delayMs, timeoutMs)
                                    .setAlwaysWaitFullTimeoutAfterSend(true)
                                    .setAlwaysSucceed(true)
                                    .setWaitOnlyForCurrentTry(true));
                } catch (Throwable t)
                {
                    // If deriving the config fails, the defaults are stored instead.
                    log.warn("⚠️ Failed to derive per-port GST config for COM{}; using defaults", comPort, t);
                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 2500L)
                            .setAlwaysWaitFullTimeoutAfterSend(true)
                            .setAlwaysSucceed(true)
                            .setWaitOnlyForCurrentTry(true));
                }
                List<Grader> graders = server.getGraders();
                for (Grader grader : graders)
                {
                    // A grader is included only if it is enabled, and, when active numbers were
                    // derived, only if its number is among them. For example, with active {1, 3}
                    // and enabled graders 1, 2 and 3, only 1 and 3 are queued. An empty active set
                    // lets every enabled grader through.
                    if (grader.isEnabled() && (activeGraderNumbers.isEmpty() || activeGraderNumbers.contains(grader.getGraderNumber())))
                    {
                        GetStatistics gs = new GetStatistics(
                                props == null ? null : props.getGetStatisticsMessageDelay(),
                                props == null ? null : props.getGetStatisticsMessageRetry(),
                                props == null ? null : props.getGetStatisticsMessageTimeout(),
                                props == null ? null : props.getGetStatisticsMessageRetry(),
                                comPort,
                                server.getServerNumber());
                        gs.setGraderNumber(grader.getGraderNumber());
                        gs.generateMessage();
                        // Update timestamps when the message is sent
                        gs.setUpdateTimeStampsOnSend(true);
                        // Messages are grouped by port in port order; a port with no qualifying
                        // graders gets no entry.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(gs);
                    }
                }
            }
            
            // Validate specs
            if (comMessageSpecs.isEmpty())
            {
                // This also covers the case where every port was a scanner or had no qualifying
                // graders.
                log.warn("⚠️ No COM message specs to enqueue for GST sweep; skipping this cycle");
                return Uni.createFrom().voidItem();
            }
            
            // Enqueue groups with config and listeners
            Uni<Void> senderChain = Uni.createFrom().voidItem();
            // Per-port senders are registered only when the returned Uni is subscribed. A failure
            // for one port is logged and the remaining ports are still tried.
            for (var e : perPortConfigs.entrySet()) {
                senderChain = senderChain.invoke(() -> {
                    try {
                        MultiTimedComPortSender.getInstance()
                                .getOrCreateSender(e.getKey(), e.getValue());
                    } catch (Throwable t) {
                        log.warn("⚠️ Failed to register per-port config for COM{}; proceeding with base config", e.getKey(), t);
                    }
                });
            }
            // The base config passed with the group uses the same defaults and flags as the
            // per-port fallback.
            Config baseConfig = new Config(2, 3000L, 2500L)
                    .setAlwaysWaitFullTimeoutAfterSend(true)
                    .setAlwaysSucceed(true)
                    .setWaitOnlyForCurrentTry(true);
            baseConfig.setAlwaysWaitFullTimeoutAfterSend(true);
            baseConfig.setAlwaysSucceed(true);
            
            
            // The order matters. Per-port senders are registered first, then cancelAll runs, then
            // the new groups are enqueued, so the cancel cannot affect this cycle's groups. The
            // "Server Sweep" name matches the prefix the completion listener checks.
            return senderChain
                    .invoke(() -> MultiTimedComPortSender.getInstance().cancelAll("Reset Sweep"))
                    .invoke(() -> MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Server Sweep", comMessageSpecs, baseConfig))
                    .invoke(() -> log.info("✅ Enqueued GST sweep groups for {} COM ports", comMessageSpecs.size()));
        });
    }
    
    /**
     * The flag is changed only when the returned Uni is subscribed; the Uni yields this timer.
     */
    public Uni<ServerSweepTimer> setStartedReactive(Mutiny.Session session,boolean started)
    {
        log.debug("🔄 Setting timer started to: {}", started);
        return Uni.createFrom()
                  .item(() -> {
            this.started = started;
            log.trace("✅ Successfully set timer started to: {}", started);
            return this;
        })
                  .onFailure().invoke(err -> log.error("❌ Error setting timer started: {}", err.getMessage(), err));
    }

    /**
     * Uses a double check around the lock so that concurrent first calls register just one
     * completion listener.
     */
    private void ensureGroupCompletionListener()
    {
        if (groupCompletionSubscription != null) return;
        synchronized (completionLock)
        {
            if (groupCompletionSubscription != null) return;
            groupCompletionSubscription = MultiTimedComPortSender.getInstance().onGroupCompleted(progress -> {
                try
                {
                    // Ignores completions with no progress or no group name, and any group whose
                    // name does not start with "Server Sweep".
                    if (progress == null || progress.getGroupName() == null) return;
                    if (!progress.getGroupName().startsWith("Server Sweep")) return;
                    // Once the flag is cleared, the completed group is the last cycle.
                    if (!started)
                    {
                        log.trace("GST sweep stopped, not dispatching next cycle");
                        return;
                    }
                    if (requestGSTStartTaskGroupPublisher != null) {
						// The request carries an empty message with no farm, shed or session ids.
						requestGSTStartTaskGroupPublisher.send(new UWEServerMessage());
                        log.trace("Dispatched RequestGSTStartTaskGroup after Server Sweep cycle");
                    }
                } catch (Throwable t)
                {
                    // A handler failure is only logged, so a later group completion can still
                    // dispatch.
                    log.warn("GST sweep completion handler failed: {}", t.getMessage(), t);
                }
            }, err -> log.error(err),false);
        }
    }
}
