/*
 * Rebuilds a packing session's reporting data by chaining injected replay, timesheet, log,
 * server-log and action services as Mutiny Unis on a Hibernate reactive session. Full regeneration
 * first checks that events exist in the window. It then rebuilds timesheets, resets aggregates,
 * replays the window's events and flags the session as bonus-configured. Log-based recovery
 * instead resets only the affected aggregates, turns the day's log entries into summary buckets,
 * and sends them as session actions. Those log paths capture the caller's Vert.x context before
 * any async work and hop back onto it before post-replay updates. createAndFinalizeSession opens a
 * fresh session per step instead of using a caller's session.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IReportingRegenerationService;

/**
 * Guice singleton whose only fields are injected services that are never reassigned, so concurrent
 * calls share nothing beyond those services.
 */
@Singleton
@Log4j2
public class ReportingRegenerationService implements IReportingRegenerationService<ReportingRegenerationService> {

    @Inject
    private RegenerationReplayService replayService;

    @Inject
    private RegenerationTimesheetService timesheetService;

    @Inject
    private RegenerationLogService logService;

    @Inject
    private RegenerationServerLogService serverLogService;

    @Inject
    private RegenerationActionService actionService;

    /**
     * Used for cache persistence, metadata creation, and planning and ending sessions; the methods
     * below depend on all of these.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Runs the full rebuild and reports the outcome in a RegenerateResult. It fails with
     * IllegalArgumentException when there is no session id. It yields cleared=false, touching
     * nothing, when the window holds no events. Otherwise it yields cleared=true once the chain
     * below completes.
     */
    @Override
    public Uni<RegenerateResult> regenerateForSession(
            Mutiny.Session session,
            Farm<?> farm,
            PackingShed<?> shed,
            PackingSession<?> packing,
            OffsetDateTime windowStart,
            OffsetDateTime windowEnd,
            ISystems<?, ?> system,
            UUID... identityToken) {

        // A null packing and a packing without an id both end up in the same failure below.
        UUID sid = packing != null ? packing.getId() : null;
        if (sid == null) {
            return Uni.createFrom().failure(new IllegalArgumentException("Missing session id"));
        }

        // Event existence gates every destructive step: aggregates are reset only after this check
        // passes.
        return replayService.assertEventsExist(session, packing, windowStart, windowEnd, system, identityToken)
                .chain(exist -> {
                    // With no events to replay, the existing aggregates are left as they are
                    // instead of being cleared and never rebuilt.
                    if (!exist) {
                        return Uni.createFrom().item(() -> {
                            var r = new RegenerateResult();
                            r.sessionId = sid;
                            r.cleared = false;
                            return r;
                        });
                    }

                    // Only this step, the aggregate reset and the final bonus flag update can fail the
                    // whole regeneration. Every other step in between logs a failure and continues, so cleared
                    // = true means the chain ran to the end, not that every step succeeded.
                    return timesheetService.recreateMissingTimesheets(session, farm, shed, packing, system, identityToken)
                            .chain(() -> timesheetService.ensureUnallocatedTimesheets(session, farm, shed, packing, system, identityToken)
                                    .onFailure().recoverWithUni(t -> {
                                        // The failure is swallowed so the aggregate reset and
                                        // replay still run for this session.
                                        log.warn("⚠️ Failed ensuring unallocated timesheets for session {} — continuing", sid);
                                        return Uni.createFrom().voidItem();
                                    }))
                            .chain(() -> timesheetService.ensureMissingStaffTimesheets(session, farm, shed, packing, system, identityToken)
                                    .onFailure().recoverWithUni(t -> {
                                        log.warn("⚠️ Failed ensuring missing staff timesheets for session {} — continuing", sid);
                                        return Uni.createFrom().voidItem();
                                    }))
                            .chain(() -> replayService.resetAggregates(session, sid, packing, system, identityToken)
                                    .onFailure().invoke(t -> log.error("❌ Failed resetting aggregates for session {} — aborting", sid)))
                            .chain(() -> packingSessionService.updateCache(session, sid, packing, system, identityToken)
                                    .onFailure().recoverWithUni(t -> {
                                        // Recovering keeps the chain going with the in-memory
                                        // packing, so the replay below still runs even though the
                                        // cleared cache was not saved.
                                        log.warn("⚠️ Failed persisting cleared session cache for {} — continuing", sid);
                                        // Emits the original packing so the recovered branch
                                        // produces the same kind of item as a successful
                                        // updateCache.
                                        return Uni.createFrom().item(packing);
                                    })
                            )
                            // Replay the events in the window
                            .chain(() -> replayService.replayEventsInWindow(session, farm, shed, packing, windowStart, windowEnd, system, identityToken)
                                    .onFailure().recoverWithUni(t -> {
                                        // Logged at error level yet still swallowed, so the
                                        // aggregates may stay at their reset values while the
                                        // result reports cleared=true.
                                        log.error("❌ Failed replaying events for session {} — continuing", sid);
                                        return Uni.createFrom().voidItem();
                                    }))
                            // Metadata + bonus config
                            .chain(() -> packingSessionService.createFarmPackingSessionMetaData(session, farm, shed, packing.getName(), packing)
                                    .onFailure().recoverWithUni(t -> {
                                        // Metadata creation is best effort here, unlike in
                                        // createAndFinalizeSession, where its failure is not
                                        // recovered.
                                        log.warn("⚠️ Failed creating metadata for session {} — continuing", sid);
                                        // The next step ignores its input, so a null item is
                                        // enough to continue.
                                        return Uni.createFrom().nullItem();
                                    })
                            )
                            .chain(() -> setSessionBonusConfiguredTrue(session, sid))
                            .replaceWith(() -> {
                                // Built only after setSessionBonusConfiguredTrue succeeds;
                                // sessionId echoes the id taken from the input packing.
                                var r = new RegenerateResult();
                                r.sessionId = sid;
                                r.cleared = true;
                                return r;
                            });
                });
    }

    /**
     * Pure delegation to the replay service, with no null or event-existence check at this level.
     */
    @Override
    public Uni<Void> regenerateBarcodesForSession(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, OffsetDateTime windowStart, OffsetDateTime windowEnd, ISystems<?, ?> system, UUID... token) {
        return replayService.regenerateBarcodesForSession(session, farm, shed, packing, windowStart, windowEnd, system, token);
    }

    @Override
    public Uni<Void> regenerateScalesForSession(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, OffsetDateTime windowStart, OffsetDateTime windowEnd, ISystems<?, ?> system, UUID... token) {
        return replayService.regenerateScalesForSession(session, farm, shed, packing, windowStart, windowEnd, system, token);
    }

    @Override
    public Uni<Void> regenerateSummaryForSession(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, OffsetDateTime windowStart, OffsetDateTime windowEnd, ISystems<?, ?> system, UUID... token) {
        return replayService.regenerateSummaryForSession(session, farm, shed, packing, windowStart, windowEnd, system, token);
    }

    /**
     * Day-wide serial-log reprocessing is handled entirely by the log service, with no aggregate
     * reset here.
     */
    @Override
    public Uni<Void> reprocessCerialLogsForDay(Mutiny.Session session, LocalDate day, Farm<?> farm, PackingShed<?> shed, ISystems<?, ?> system, UUID... token) {
        return logService.reprocessCerialLogsForDay(session, day, farm, shed, system, token);
    }

    /**
     * Recovers barcode data for one session from the day's serial logs. A null packing completes
     * at once with no work done.
     */
    @Override
    public Uni<Void> reprocessCerialLogsForSession(Mutiny.Session session,
                                                   LocalDate day,
                                                   Farm<?> farm,
                                                   PackingShed<?> shed,
                                                   PackingSession<?> packing,
                                                   ISystems<?, ?> system,
                                                   UUID... token) {
        if (packing == null) {
            return Uni.createFrom().voidItem();
        }
        // The id is read without a null check, unlike regenerateForSession, so a packing with a
        // null id is passed on as null.
        UUID sid = packing.getId();
        log.info("🚀 Starting log-based barcode recovery (buckets only) for session {} using logs from date: {}",
                sid, day);

        // Capture the current Vert.x context so we can resume on it after Hibernate async ops
        var context = io.vertx.core.Vertx.currentContext();

        // The barcode aggregates are cleared and the cleared cache is persisted before buckets are
        // loaded. The actions sent afterwards then rebuild from zero instead of adding to old
        // counts.
        return replayService.resetBarcodeAggregates(session, sid, packing)
                .chain(() -> packingSessionService.updateCache(session, sid, packing, system, token))
                .chain(() -> logService.getSummaryBucketsForDay(day, shed))
                .chain(buckets -> {
                    // The reset above has already run, so an empty day leaves this session's
                    // barcode aggregates cleared; no post-replay updates run.
                    if (buckets.isEmpty()) {
                        log.info("⏭️ No barcodes found in logs for day {} (Shed={})", day, shed.getName());
                        return resumeOnContext(context);
                    }
                    // The context hop comes before triggerPostReplayUpdates so that those updates
                    // run on the captured Vert.x context rather than the thread that finished the
                    // send.
                    return sendBucketsAsActions(buckets, farm, shed, packing, "barcode log recovery", system, token)
                            .chain(() -> resumeOnContext(context))
                            .chain(() -> replayService.triggerPostReplayUpdates(session, shed, packing));
                });
    }

    /**
     * Marks the session as bonus-configured with a native SQL update. A null id is a no-op. The
     * affected row count is discarded, so an id that matches no row still succeeds.
     */
    private Uni<Void> setSessionBonusConfiguredTrue(Mutiny.Session session, UUID sid) {
        if (sid == null) {
            return Uni.createFrom().voidItem();
        }
        return session.createNativeQuery(
                "UPDATE warehouse.packingsession SET bonusconfigured = true WHERE packingsessionid = :sid")
                .setParameter("sid", sid)
                .executeUpdate()
                .replaceWithVoid();
    }

    /**
     * Sets up session structure: ensures station arrangements, resets aggregates, persists the cleared cache
     * and creates timesheets.
     */
    private Uni<Void> ensureSessionSetup(Mutiny.Session session,
                                         Farm<?> farm,
                                         PackingShed<?> shed,
                                         PackingSession<?> packing,
                                         java.util.Set<Integer> stationNumbers,
                                         ISystems<?, ?> system,
                                         UUID... token) {
        // Dereferences packing directly, so a null packing throws before any Uni is built; the one
        // caller checks for null first.
        UUID sid = packing.getId();

        // Ensure station arrangements exist, one station after the other
        Uni<Void> chain = Uni.createFrom().voidItem();
        // Each arrangement is created only after the previous one completes, never in parallel.
        // HashSet order is unspecified, so stations are not visited in numeric order. For stations
        // {3, 7} the chain is void, then station 3, then station 7; an empty set leaves only the
        // void item.
        for (Integer sn : stationNumbers) {
            chain = chain.chain(() -> replayService.ensureSingleStationArrangement(session, farm, shed, packing, sn, system, token));
        }

        // In this order the reset, cache and recreate steps have no recovery, so any failure among
        // them aborts the setup; only the last two timesheet steps are best effort.
        return chain
                // Reset aggregates
                .chain(() -> replayService.resetAggregates(session, sid, packing, system, token))
                // Persist cleared cache
                .chain(() -> packingSessionService.updateCache(session, sid, packing, system, token))
                // Create missing timesheets
                .chain(() -> timesheetService.recreateMissingTimesheets(session, farm, shed, packing, system, token))
                // Ensure unallocated timesheets exist
                .chain(() -> timesheetService.ensureUnallocatedTimesheets(session, farm, shed, packing, system, token)
                        .onFailure().recoverWithUni(t -> {
                            // Same best-effort handling as in regenerateForSession, so a missing
                            // unallocated timesheet does not block the log recovery that follows.
                            log.warn("⚠️ Failed ensuring unallocated timesheets for session {} — continuing", sid);
                            return Uni.createFrom().voidItem();
                        }))
                .chain(() -> timesheetService.ensureMissingStaffTimesheets(session, farm, shed, packing, system, token)
                        .onFailure().recoverWithUni(t -> {
                            log.warn("⚠️ Failed ensuring missing staff timesheets for session {} — continuing", sid);
                            return Uni.createFrom().voidItem();
                        }));
    }

    /**
     * Builds actions from the summary buckets and sends them under the given label.
     */
    private Uni<Void> sendBucketsAsActions(java.util.Map<String, SummaryBucket> buckets,
                                           Farm<?> farm,
                                           PackingShed<?> shed,
                                           PackingSession<?> packing,
                                           String label,
                                           ISystems<?, ?> system,
                                           UUID... token) {
        // Buckets that the action service cannot turn into an action (a null result) are dropped
        // instead of failing the batch.
        List<PackingSessionIdentifiableAction<?>> actions = new java.util.ArrayList<>();
        for (SummaryBucket bucket : buckets.values()) {
            var action = actionService.buildSummaryActionFromBucket(farm, shed, packing, bucket, system, token);
            if (action != null) {
                actions.add(action);
            }
        }
        // The label is passed through to the action service, and the list is sent even when empty,
        // for example when every bucket yielded null.
        return actionService.sendSessionActions(actions, label);
    }

    /**
     * If a Vert.x context was captured, emits on it.
     */
    private Uni<Void> resumeOnContext(io.vertx.core.Context context) {
        // Starts from an already-completed void item, so the only effect is where downstream
        // stages run.
        var resume = Uni.createFrom().<Void>voidItem();
        if (context != null) {
            // emitOn hands each downstream signal to the captured context's event loop; with a
            // null context, meaning the call did not start on a Vert.x thread, stages keep running
            // on the current thread.
            resume = resume.emitOn(handler -> context.runOnContext(v -> handler.run()));
        }
        return resume;
    }

    /**
     * Scale and waste counterpart of reprocessCerialLogsForSession. It follows the same reset,
     * cache, load, send, resume and post-replay order, but it reads the server logs, which are
     * keyed by farm as well as shed.
     */
    @Override
    public Uni<Void> reprocessServerLogsForSession(Mutiny.Session session, LocalDate day, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, ISystems<?, ?> system, UUID... token) {
        if (packing == null) {
            return Uni.createFrom().voidItem();
        }
        UUID sid = packing.getId();
        log.info("🚀 Starting server-log scale recovery (buckets only) for session {} using logs from date: {}",
                sid, day);

        var context = io.vertx.core.Vertx.currentContext();

        // Only the scale and waste aggregates are reset, so barcode-derived counts survive this
        // recovery.
        return replayService.resetScaleAndWasteAggregates(session, sid, packing)
                .chain(() -> packingSessionService.updateCache(session, sid, packing, system, token))
                .chain(() -> serverLogService.getSummaryBucketsForDay(day, shed, farm))
                .chain(buckets -> {
                    if (buckets.isEmpty()) {
                        // The reset above has already happened, so an empty day leaves the scale
                        // and waste aggregates cleared.
                        log.info("⏭️ No XST measurements found in server logs for day {} (Shed={})", day, shed.getName());
                        return resumeOnContext(context);
                    }
                    return sendBucketsAsActions(buckets, farm, shed, packing, "server-log scale recovery", system, token)
                            .chain(() -> resumeOnContext(context))
                            .chain(() -> replayService.triggerPostReplayUpdates(session, shed, packing));
                });
    }

    /**
     * Only loads the day's server-log buckets and logs how many there are. No aggregates are reset
     * and no actions are sent. farm and shed are dereferenced for logging, so they must be
     * non-null.
     */
    @Override
    public Uni<Void> reprocessServerLogsForDay(Mutiny.Session session, LocalDate day, Farm<?> farm, PackingShed<?> shed, ISystems<?, ?> system, UUID... token) {
        log.info("🚀 Starting server-log scale recovery for day: {} (Farm={}, Shed={})", day, farm.getName(), shed.getName());
        return serverLogService.getSummaryBucketsForDay(day, shed, farm)
                .chain(buckets -> {
                    if (buckets.isEmpty()) {
                        log.info("⏭️ No XST measurements found in server logs for day {}", day);
                        return Uni.createFrom().voidItem();
                    }
                    log.info("📊 Found {} summary buckets from server logs for day {}", buckets.size(), day);
                    return Uni.createFrom().voidItem();
                });
    }

    /**
     * Combined recovery for both log sources. It loads both bucket sets before changing anything,
     * so a day with no data leaves the session untouched. Otherwise it resets and rebuilds the
     * session structure, then sends barcode actions before scale actions.
     */
    @Override
    public Uni<Void> reprocessAllLogsForSession(Mutiny.Session session, LocalDate day, Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, ISystems<?, ?> system, UUID... token) {
        if (packing == null) {
            return Uni.createFrom().voidItem();
        }
        UUID sid = packing.getId();
        log.info("🚀 Starting combined barcode + scale log recovery for session {} using logs from date: {}",
                sid, day);

        var context = io.vertx.core.Vertx.currentContext();

        // The two bucket loads run one after the other, not in parallel. Map.of rejects null
        // values, so both services must emit non-null maps or this step fails.
        return logService.getSummaryBucketsForDay(day, shed)
                .chain(barcodeBuckets -> serverLogService.getSummaryBucketsForDay(day, shed, farm)
                        .map(serverBuckets -> Map.of("barcodes", barcodeBuckets, "scales", serverBuckets)))
                // Resume on Vert.x context after Hibernate reactive operations
                .chain(combined -> resumeOnContext(context).replaceWith(combined))
                .chain(combined -> {
                    java.util.Map<String, SummaryBucket> barcodeBuckets = combined.get("barcodes");
                    java.util.Map<String, SummaryBucket> serverBuckets = combined.get("scales");

                    // Both maps empty returns before any reset, unlike the single-source paths,
                    // which reset first.
                    if (barcodeBuckets.isEmpty() && serverBuckets.isEmpty()) {
                        log.info("⏭️ No barcodes or scale measurements found in logs for day {} (Shed={})", day, shed.getName());
                        return Uni.createFrom().voidItem();
                    }

                    log.info("📊 Found {} barcode bucket(s) and {} scale bucket(s) for session {}",
                            barcodeBuckets.size(), serverBuckets.size(), sid);

                    // Collect ALL station numbers for full session setup
                    java.util.Set<Integer> stationNumbers = new java.util.HashSet<>();
                    // Stations from both sources are merged and nulls are dropped. Barcode buckets
                    // at stations 1 and 2 plus scale buckets at 2 and 5 give {1, 2, 5}, so station
                    // 2 is set up once.
                    barcodeBuckets.values().stream().map(b -> b.stationNumber).filter(java.util.Objects::nonNull).forEach(stationNumbers::add);
                    serverBuckets.values().stream().map(b -> b.stationNumber).filter(java.util.Objects::nonNull).forEach(stationNumbers::add);

                    // Reset scale and waste aggregates, set up the session structure,
                    // then send barcode and scale actions.
                    return replayService.resetScaleAndWasteAggregates(session, sid, packing)
                            .chain(() -> ensureSessionSetup(session, farm, shed, packing, stationNumbers, system, token))
                            // Send barcode actions
                            .chain(() -> barcodeBuckets.isEmpty() ? Uni.createFrom().voidItem()
                                    : sendBucketsAsActions(barcodeBuckets, farm, shed, packing, "combined barcode log recovery", system, token))
                            // Send scale actions
                            .chain(() -> serverBuckets.isEmpty() ? Uni.createFrom().voidItem()
                                    : sendBucketsAsActions(serverBuckets, farm, shed, packing, "combined server-log scale recovery", system, token))
                            .chain(() -> resumeOnContext(context))
                            .chain(() -> replayService.triggerPostReplayUpdates(session, shed, packing));
                });
    }

    /**
     * Copies a source session into a new finalized session using four independent transactions:
     * plan, end with the given dates, timesheets, then metadata. Each commits on its own, so a
     * later failure leaves the earlier steps persisted. Metadata failure propagates here.
     */
    @Override
    public Uni<PackingSession<?>> createAndFinalizeSession(
            Mutiny.Session session,
            Farm<?> farm,
            PackingShed<?> shed,
            PackingSession<?> sourceSession,
            String sessionName,
            OffsetDateTime planDate,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            ISystems<?, ?> system,
            UUID... identityToken) {

        // Checked up front because the planning step reads sourceSession's id; farm and shed are
        // dereferenced too but not checked.
        if (sourceSession == null) {
            return Uni.createFrom().failure(new IllegalArgumentException("Source session must not be null"));
        }

        log.info("🚀 Creating and finalizing new session '{}' from source session {} with dates plan={}, start={}, end={}",
                sessionName, sourceSession.getId(), planDate, startDate, endDate);

        // Every step below opens its own session from this factory and closes it with eventually,
        // whether the step succeeds or fails.
        Mutiny.SessionFactory sf = IGuiceContext.get(Mutiny.SessionFactory.class);
        // Planning records the new session and its shed as the system's: the live ones are put back
        // once it is planned (an id that was unset is removed again).
        UUID liveSessionId = IUWESystem.getSystemPackingSessionIdStatic();
        UUID liveShedId = IUWESystem.getSystemPackingShedIdStatic();

        // Step 1: Plan the new session in its own transaction
        return sf.openSession()
                .chain(newSes -> newSes.withTransaction(tx ->
                        packingSessionService.planNewSession(newSes, farm.getName(), farm, shed.getName(), shed,
                                sessionName, sourceSession.getId(), system, identityToken)
                ).eventually(newSes::close))
                .onTermination().invoke(() -> {
                    // onTermination runs on success, failure or cancellation, so the live ids are
                    // restored even when planning fails. The remapping function ignores the
                    // planned value and returns the captured one.
                    IUWESystem.SYSTEM_PACKING_SESSION_ID_MAP.compute("packingSessionId", (key, planned) -> liveSessionId);
                    IUWESystem.SYSTEM_PACKING_SHED_ID_MAP.compute("packingShedId", (key, planned) -> liveShedId);
                })
                .chain(planned -> {
                    // planned is mutated in memory here and then handed to endSession, which
                    // persists the overridden dates and status.
                    log.info("✅ Planned session: {} (id={})", planned.getName(), planned.getId());

                    // Override all dates with the provided values
                    planned.setPlanningDate(planDate);
                    planned.setStartDate(startDate);
                    planned.setEndDate(endDate);
                    // Finalized status plus system=false means the new session is not treated as
                    // the live system session.
                    planned.setStatus(PackingSessionStatus.PackingSessionFinalized);
                    planned.setSystem(false);
                    planned.getReportName(true);

                    // Step 2: Persist with finalized status and correct dates via endSession
                    return sf.openSession()
                            .chain(endSes -> endSes.withTransaction(tx ->
                                    packingSessionService.endSession(endSes, farm.getName(), farm, shed.getName(),
                                            planned.getName(), planned.getId(), planned, planned.getName(), system, identityToken)
                            ).eventually(endSes::close));
                })
                // Step 3: Create timesheets, then metadata, each in its own session
                .chain(finalized -> sf.openSession()
                        .chain(tsSes -> tsSes.withTransaction(tx ->
                                timesheetService.recreateMissingTimesheets(tsSes, farm, shed, finalized, system, identityToken)
                                        .chain(() -> timesheetService.ensureUnallocatedTimesheets(tsSes, farm, shed, finalized, system, identityToken)
                                                .onFailure().recoverWithUni(t -> {
                                                    // finalized is the item returned by endSession, not
                                                    // the mutated planned object.
                                                    // recreateMissingTimesheets has no recovery, so its
                                                    // failure fails the whole method after the session
                                                    // already exists.
                                                    log.warn("⚠️ Failed ensuring unallocated timesheets for new session {} — continuing", finalized.getId());
                                                    return Uni.createFrom().voidItem();
                                                }))
                                        .chain(() -> timesheetService.ensureMissingStaffTimesheets(tsSes, farm, shed, finalized, system, identityToken)
                                                .onFailure().recoverWithUni(t -> {
                                                    log.warn("⚠️ Failed ensuring missing staff timesheets for new session {} — continuing", finalized.getId());
                                                    return Uni.createFrom().voidItem();
                                                }))
                        ).eventually(tsSes::close))
                        .replaceWith(finalized))
                .chain(finalized -> sf.openSession()
                        .chain(metaSes -> metaSes.withTransaction(tx ->
                                packingSessionService.createFarmPackingSessionMetaData(metaSes, farm, shed, finalized.getName(), finalized)
                        ).eventually(metaSes::close))
                        .<PackingSession<?>>replaceWith(finalized))
                .invoke(finalized -> log.info("✅ Session '{}' (id={}) created and finalized successfully with dates plan={}, start={}, end={}",
                        finalized.getName(), finalized.getId(), planDate, startDate, endDate));
    }

}
