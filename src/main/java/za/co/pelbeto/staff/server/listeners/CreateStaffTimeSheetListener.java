/*
 * Vert.x event-bus listener that creates staff timesheets for a packing session and answers the
 * sender with "success" or a 500 failure. The handler opens an activity-master context and passes
 * its Mutiny session to consume. consume loads the farm and picks one of three paths from the
 * message's "createType": fill missing unallocated timesheets per station, fill missing timesheets
 * for enabled import staff at their starting stations, or clock an explicit list of staff in at
 * one station. Each path resolves the enterprise, the "GraderSystem" system and its token, and the
 * packing session. It then chains its creations one after another on a single Uni, so only one
 * database call runs on the shared session at a time.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffService;

/**
 * Handles requests to create staff timesheets for a packing session.
 */
@Log4j2
public class CreateStaffTimeSheetListener extends DefaultStaffListener {

    /**
     * Registers the handler under the "CreateTimesheetRequestListener" address. It replies only
     * after the whole reactive chain has finished, so the sender's reply reflects whether the
     * timesheets were written.
     */
    @VertxEventDefinition(
            value = "CreateTimesheetRequestListener",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "create-timesheet-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleCreateTimesheetRequest(Message<UWEServerMessage> message) {
        // The handler uses a single Uni pipeline: the activity-master work, then the reply on
        // success, or the failure reply if any step fails.
        log.info("\ud83d\udd14 Create timesheet request event received");

        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // withActivityMaster supplies a tuple whose first item is the Mutiny session. Every query
        // and write made by consume and the helpers below runs on that one session.
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
            UWEServerMessage serverMessage = message.body();
            // Only the session's identity hash is logged. This lets log lines from one request be
            // grouped without printing the session itself.
            log.debug("\ud83c\udfdb\ufe0f Processing create timesheet request with session: {}", tuple.getItem1().hashCode());
            // The message body is read inside the callback, so the same UWEServerMessage object
            // reaches consume and every helper below it.
            return consume(tuple.getItem1(), serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("\u274c Failed to process create timesheet request event", err);
            // Any failure in the chain, including "Farm not found", "Packing session not found"
            // and "Station not found", reaches the sender as code 500 with the listener name
            // prefixed to the error text.
            message.fail(500, "CreateTimesheetRequestListener - " + err.getMessage());
        });
    }

    /**
     * Entry point shared with the base listener. It looks up the farm for the message and then
     * sends the request down one of three creation paths. Errors are logged here and still
     * propagate, so the handler above can fail the message.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        // The farm ID in the message is the key for the farm lookup below. The packing session ID
        // is the key for every path.
        log.debug("\ud83d\udccb Processing timesheet creation for farm ID: {}", message.getFarmId());

        // createType is optional. With no data map or no "createType" key it stays null, and the
        // request falls through to the explicit staff-list path.
        String createType = message.getData() != null ? (String) message.getData().get("createType") : null;

        // The farm must be resolved before any path runs, because every timesheet creation or
        // update below is passed this farm.
        return getFarmWithEnterpriseChain(session, message)
            .chain(farm -> {
                // A missing farm fails the Uni instead of completing it. The handler then answers
                // with a 500 rather than "success".
                if (farm == null) {
                    log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                    return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                }
                // The string comparison is case-sensitive and null-safe. A null or unrecognised
                // createType, for example "MissingUnallocated", takes the default path.
                if ("missingUnallocated".equals(createType)) {
                    return processCreateMissingUnallocated(session, message, farm);
                }
                if ("missingImportStaff".equals(createType)) {
                    return processCreateMissingImportStaff(session, message, farm);
                }
                // Default path: it clocks the staff listed in the message in at a single station
                // of the packing session.
                return processWithContext(session, message, farm);
            })
            .onItem().invoke(() -> log.trace("\u2705 Successfully processed timesheet creation"))
            .onFailure().invoke(err -> log.error("\u274c Error processing timesheet creation", err))
            .replaceWithVoid();
    }

        /**
         * Each staff ID in the request is clocked in at the requested station, starting at the
         * requested time. Staff already logged in at that station are left alone. Staff logged in
         * at another station are first clocked out there at the same instant. Lookups run strictly
         * in order: enterprise, then system, then token, then packing session. Each later step
         * uses values from the earlier ones.
         */
        private Uni<Void> processWithContext(Mutiny.Session session, UWEServerMessage message, Farm<?> farm) {
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(ent -> IActivityMasterService.getISystem(session, "GraderSystem", ent)
                .chain(sys -> IActivityMasterService.getISystemToken(session, "GraderSystem", ent)
                    .chain(tok -> packingSessionService.getSession(session, message.getPackingSessionId())
                        .chain(packingSession -> {
                            // An unknown packing session fails the request. The data map is not
                            // inspected at all in that case.
                            if (packingSession == null) {
                                log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                            }

                            // Extract station and staff information from message data
                            java.util.Map<String, Object> staffMap = message.getData();
                            // "staffIds" is expected to be a list of UUID strings. A missing or
                            // empty list completes the request with nothing done, and the sender
                            // still receives "success".
                            java.util.List<String> staffIds = (java.util.List<String>) staffMap.get("staffIds");
                            if (staffIds == null || staffIds.isEmpty()) {
                                log.warn("\u26a0\ufe0f No staff IDs provided in the request");
                                return Uni.createFrom().voidItem();
                            }

                        // At most five staff are handled per request. For example, seven IDs keep
                        // the first five in their given order and drop the last two. A new
                        // ArrayList is built so the trimmed list does not depend on the original.
                        if (staffIds.size() > 5) {
                            log.warn("\u26a0\ufe0f Staff selection exceeds limit ({}). Trimming to 5.", staffIds.size());
                            staffIds = new java.util.ArrayList<>(staffIds.subList(0, 5));
                        }

                        // "stationNumber" must be present. It is read through toString, so both a
                        // number 3 and a string "3" give station 3.
                        Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
                        // The station must belong to this packing session. An unknown number fails
                        // the whole request before any staff member is touched.
                        Station<?> station = packingSession.getStation(stationNumber);
                        if (station == null) {
                            log.error("\u274c Station not found for number: {}", stationNumber);
                            return Uni.createFrom().failure(new IllegalStateException("Station not found"));
                        }

                        // Resolve start/end times (defaulting to now if not provided)
                        final OffsetDateTime[] atHolder = new OffsetDateTime[]{null};
                        // Single-element arrays hold the start and end times. The lambdas below
                        // can capture them even though their values are only settled after
                        // declaration.
                        final OffsetDateTime[] endAtHolder = new OffsetDateTime[]{null};

                        // Both times are read as their string form and parsed as ISO-8601 offset
                        // date-times, for example "…T08:30+02:00".
                        Object startStr = message.getData().get("startTime");
                        Object endStr = message.getData().get("endTime");
                        // A start time that is missing or cannot be parsed leaves the holder null.
                        // The null is replaced with the current time below rather than failing the
                        // request.
                        try {
                            if (startStr != null) atHolder[0] = OffsetDateTime.parse(startStr.toString());
                        } catch (Exception ignored) {
                            // ignore parse errors, default to now
                        }
                        // A missing or unparseable end time stays null. The new timesheets are
                        // then left open-ended.
                        try {
                            if (endStr != null) endAtHolder[0] = OffsetDateTime.parse(endStr.toString());
                        } catch (Exception ignored) {
                            // ignore parse errors, end time optional
                        }
                        // The start is always set after this point. The login check, the clock-out
                        // of another station and the new timesheets therefore all share this
                        // single instant.
                        if (atHolder[0] == null) {
                            atHolder[0] = OffsetDateTime.now();
                        }

                        // Each staff step adds one entry to this list describing what was done:
                        // staff ID, RFID hex, position in the request (uidIndex), station and an
                        // action of ALREADY_LOGGED_IN, CLOCK_OUT_OTHER or CLOCK_IN_SOURCE.
                        java.util.List<java.util.Map<String, Object>> acted = new java.util.ArrayList<>();
                        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                        // seq starts as a completed Uni, and each staff step is appended with
                        // chain. Steps run only after the previous one completes, and none run
                        // until the returned Uni is subscribed.
                        Uni<Void> seq = Uni.createFrom().voidItem();
                        // The system, token and packing session are given named references here so
                        // that the nested lambdas below capture them.
                        ISystems<?, ?> sysFinal = sys;
                        UUID tokFinal = tok;
                        PackingSession<?> theSession = packingSession;

                        // idx counts positions in the trimmed list, skipped staff included. The
                        // third ID therefore always records uidIndex 2, whether or not the first
                        // two were found.
                        int idx = 0;
                        for (String staffIdStr : staffIds) {
                            // uidIndex is copied into a final local, so each lambda keeps its own
                            // position rather than the loop's final count.
                            final int uidIndex = idx++;
                            final String staffIdStrFinal = staffIdStr;
                            // A malformed ID makes UUID.fromString throw inside the chain
                            // supplier, which Mutiny turns into a failure. The remaining staff are
                            // not processed and the request fails.
                            seq = seq.chain(() -> staffService.getStaff(session, java.util.UUID.fromString(staffIdStrFinal))
                                .onFailure().invoke(err -> log.error("\u274c Error retrieving staff for ID: {}", staffIdStrFinal, err))
                                .chain(staff -> {
                                    // An unknown staff ID is skipped with a warning and the
                                    // sequence moves on. No entry is recorded for it in the action
                                    // list.
                                    if (staff == null) {
                                        log.warn("\u26a0\ufe0f Staff not found for ID: {}", staffIdStrFinal);
                                        return Uni.createFrom().voidItem();
                                    }

                                    // The login check uses the resolved start time. It yields the
                                    // staff member's open timesheet in this packing session at
                                    // that moment, or null.
                                    return staffTimesheetService.isLoggedIn(session, theSession.getId(), staff.getStaffId(), atHolder[0])
                                        .chain(ts -> {
                                            // A timesheet without a station number counts as not
                                            // logged in. The member is then simply clocked in at
                                            // the requested station.
                                            if (ts != null && ts.getStationNumber() != null) {
                                                // Already logged in somewhere
                                                if (ts.getStationNumber().equals(stationNumber)) {
                                                    // The same station is a no-op apart from the record.
                                                    // No timesheet is written, and the member's existing
                                                    // start time is kept.
                                                    log.debug("\u2139\ufe0f Staff {} already logged in at station {}; skipping", staff.getStaffId(), stationNumber);
                                                    java.util.Map<String, Object> a = new java.util.HashMap<>();
                                                    a.put("staffId", staff.getStaffId());
                                                    a.put("hex", staff.getRFIDHex());
                                                    a.put("uidIndex", uidIndex);
                                                    a.put("stationNumber", stationNumber);
                                                    a.put("action", "ALREADY_LOGGED_IN");
                                                    acted.add(a);
                                                    return Uni.createFrom().voidItem();
                                                } else {
                                                    // Clock out from the other station then clock in here
                                                    // Retrieve existing station for the timesheet
                                                    Station<?> priorStation = theSession.getStation(ts.getStationNumber());
                                                    // Clock out the other timesheet at the start time
                                                    ts.setEndDateTime(atHolder[0]);
                                                    // The member moves between stations. Example: logged
                                                    // in at station 2, request for station 4 at 10:00.
                                                    // The station-2 timesheet is closed at 10:00 and
                                                    // saved, and then a new station-4 timesheet opens at
                                                    // 10:00. The update must finish before the creation
                                                    // starts.
                                                    return staffTimesheetService.updateTimesheet(
                                                        session,
                                                        farm,
                                                        staff,
                                                        priorStation,
                                                        theSession,
                                                        ts,
                                                        null,
                                                        sysFinal,
                                                        tokFinal
                                                    ).chain(done -> {
                                                        java.util.Map<String, Object> a = new java.util.HashMap<>();
                                                        a.put("staffId", staff.getStaffId());
                                                        a.put("hex", staff.getRFIDHex());
                                                        a.put("uidIndex", uidIndex);
                                                        // This record carries the station being left, not
                                                        // the requested one. The following CLOCK_IN_SOURCE
                                                        // record carries the requested station.
                                                        a.put("stationNumber", ts.getStationNumber());
                                                        a.put("action", "CLOCK_OUT_OTHER");
                                                        acted.add(a);
                                                        return Uni.createFrom().item(done);
                                                    }).replaceWithVoid()
                                                    .chain(ignored -> createTimesheetAtStation(session, farm, staff, station, theSession, stationNumber, atHolder[0], endAtHolder[0], sysFinal, tokFinal, uidIndex, acted));
                                                }
                                            } else {
                                                // Not logged in anywhere: create at the selected station
                                                return createTimesheetAtStation(session, farm, staff, station, theSession, stationNumber, atHolder[0], endAtHolder[0], sysFinal, tokFinal, uidIndex, acted);
                                            }
                                        });
                                })
                            );
                        }

                        // The returned Uni completes only after every chained staff step has
                        // finished. A failure in any step skips this callback and fails the
                        // request.
                        return seq.invoke(() -> {
                            java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
                            java.time.OffsetDateTime start = atHolder[0];
                            java.time.OffsetDateTime end = endAtHolder[0];
                            boolean withinWindow = true;
                            if (start != null && now.isBefore(start)) withinWindow = false;
                            if (end != null && now.isAfter(end)) withinWindow = false;

                        }).replaceWithVoid();
                    }))));
    }

    // Helper to create a timesheet for given staff at station and log action
    private Uni<Void> createTimesheetAtStation(
        Mutiny.Session session,
        Farm<?> farm,
        PackingStaff staff,
        Station<?> station,
        PackingSession<?> theSession,
        Integer stationNumber,
        java.time.OffsetDateTime startTime,
        java.time.OffsetDateTime endTime,
        ISystems<?, ?> sys,
        java.util.UUID token,
        int uidIndex,
        java.util.List<java.util.Map<String, Object>> acted
    ) {
        // The timesheet gets its station, start and, if given, end. A null end time leaves it
        // open-ended.
        var newTs = new za.co.pelbeto.client.staff.PackingStaffTimesheet();
        newTs.setStationNumber(stationNumber);
        newTs.setStartDateTime(startTime);
        if (endTime != null) newTs.setEndDateTime(endTime);

        // Creation receives the same farm, station, packing session, system and token as the
        // update path. The write is persisted through the caller's Mutiny session.
        return staffTimesheetService.createTimesheet(
            session,
            farm,
            staff,
            station,
            theSession,
            newTs,
            null,
            sys,
            token
        ).chain(done -> {
            // The CLOCK_IN_SOURCE entry is added only after creation succeeds. A failed creation
            // leaves no entry and fails the caller's sequence.
            java.util.Map<String, Object> a = new java.util.HashMap<>();
            a.put("staffId", staff.getStaffId());
            a.put("hex", staff.getRFIDHex());
            a.put("uidIndex", uidIndex);
            a.put("stationNumber", stationNumber);
            a.put("action", "CLOCK_IN_SOURCE");
            acted.add(a);
            return Uni.createFrom().item(done);
        }).replaceWithVoid();
    }
    /**
     * Makes sure each station of the packing session has a timesheet for the unallocated staff
     * number that overlaps the session period. For each station that has none, it creates one
     * spanning the session start to end and owned by the "no staff" member. Creation failures are
     * logged and swallowed per station, so the request still succeeds overall.
     */
    private Uni<Void> processCreateMissingUnallocated(Mutiny.Session session,
                                                      UWEServerMessage message,
                                                      Farm<?> farm) {
        log.info("\ud83e\uddee Creating missing unallocated timesheets for session {}", message.getPackingSessionId());
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(ent -> IActivityMasterService.getISystem(session, "GraderSystem", ent)
                        .chain(sys -> IActivityMasterService.getISystemToken(session, "GraderSystem", ent)
                                .chain(tok -> packingSessionService.getSession(session, message.getPackingSessionId())
                                        .chain(packingSession -> {
                                            if (packingSession == null) {
                                                log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                                return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                            }
                                            // The no-staff member is fetched once and reused as
                                            // the owner of every unallocated timesheet created
                                            // below.
                                            return staffService.getNoStaffMember(session)
                                                    .chain(noStaffMember ->
                                                            staffTimesheetService.getStaffTimeSheets(session, packingSession.getId(), StaffService.UnallocatedStaffNumber)
                                                                    .chain(existingUnallocated -> {
                                                                        // Existing unallocated timesheets are grouped by
                                                                        // station number. Timesheets without a station
                                                                        // cannot match any station and are dropped from the
                                                                        // index.
                                                                        java.util.Map<Integer, java.util.List<PackingStaffTimesheet>> existingByStation = new java.util.HashMap<>();
                                                                        for (var ts : existingUnallocated) {
                                                                            if (ts.getStationNumber() != null) {
                                                                                existingByStation.computeIfAbsent(ts.getStationNumber(), _k -> new java.util.ArrayList<>()).add(ts);
                                                                            }
                                                                        }
                                                                        // The session bounds are both the coverage test
                                                                        // window and the span of each new timesheet. A
                                                                        // session still open (null end) gives new timesheets
                                                                        // with no end.
                                                                        java.time.OffsetDateTime sessionStart = packingSession.getStartDate();
                                                                        java.time.OffsetDateTime sessionEnd = packingSession.getEndDate();
                                                                        // With no station list, nothing is created and the
                                                                        // request completes normally.
                                                                        var stations = packingSession.getStations() == null
                                                                                ? java.util.Collections.<za.co.pelbeto.client.graders.Station<?>>emptyList()
                                                                                : packingSession.getStations();
                                                                        Uni<Void> seq = Uni.createFrom().voidItem();
                                                                        for (var station : stations) {
                                                                            final var st = station;
                                                                            var stationNumber = st != null ? st.getStationNumber() : null;
                                                                            // Null stations and stations without a number are
                                                                            // skipped, because a timesheet cannot be placed on
                                                                            // them.
                                                                            if (stationNumber == null) {
                                                                                log.warn("Skipping station as it already has a timesheet");
                                                                                continue;
                                                                            }

                                                                            List<PackingStaffTimesheet> stationTimesheets = existingByStation.get(stationNumber);
                                                                            // A station is skipped only if at least one existing
                                                                            // unallocated timesheet overlaps the session period.
                                                                            // For example, a station whose only timesheet ended
                                                                            // before the session started gets a new one.
                                                                            if (stationTimesheets != null && !stationTimesheets.isEmpty()) {
                                                                                boolean coveredByExisting = stationTimesheets.stream()
                                                                                        .anyMatch(ts -> timesheetOverlapsSession(ts, sessionStart, sessionEnd));
                                                                                if (coveredByExisting) {
                                                                                    log.warn("\u2139\ufe0f Unallocated timesheet already covers session period at station {}; skipping", stationNumber);
                                                                                    continue;
                                                                                }
                                                                                log.info("\ud83d\udccb Existing unallocated timesheet at station {} does not cover session period ({} \u2013 {}); creating new one",
                                                                                        stationNumber, sessionStart, sessionEnd);
                                                                            }

                                                                            // Creation is deferred into the sequence, so
                                                                            // stations are written one at a time after all skip
                                                                            // decisions have been made.
                                                                            seq = seq.chain(() -> {
                                                                                // Each new timesheet gets a fresh random ID, the
                                                                                // unallocated staff number and a multiplier of 1.
                                                                                var timesheet = new PackingStaffTimesheet()
                                                                                        .setEndDateTime(sessionEnd)
                                                                                        .setStartDateTime(sessionStart)
                                                                                        .setStationNumber(stationNumber)
                                                                                        .setStaffMemberNumber(StaffService.UnallocatedStaffNumber)
                                                                                        .setId(java.util.UUID.randomUUID())
                                                                                        .setStaffMultiplier(1);
                                                                                // The failure handlers below log and then recover to
                                                                                // an empty item. A failed station does not stop
                                                                                // later stations or fail the request.
                                                                                return staffTimesheetService.createTimesheet(session,
                                                                                                farm,
                                                                                                noStaffMember,
                                                                                                st,
                                                                                                packingSession,
                                                                                                timesheet,
                                                                                                null,
                                                                                                sys,
                                                                                                tok)
                                                                                        .onItem().invoke(() -> {
                                                                                            // The index is updated only when the chain runs,
                                                                                            // after the loop has already made every skip
                                                                                            // decision. It does not change which stations get a
                                                                                            // timesheet in this request.
                                                                                            existingByStation.computeIfAbsent(stationNumber, _k -> new java.util.ArrayList<>()).add(timesheet);
                                                                                            log.info("\u2705 Created unallocated timesheet for station {}", stationNumber);
                                                                                        })
                                                                                        .replaceWithVoid()
                                                                                        .onFailure().invoke(err -> log.error("\u274c Failed creating unallocated timesheet for station {}", stationNumber, err))
                                                                                        .onFailure().recoverWithUni(() -> Uni.createFrom().voidItem());
                                                                            });
                                                                        }
                                                                        // Returning the chain rather than subscribing it
                                                                        // here lets the handler's reply wait for every
                                                                        // station's creation.
                                                                        return seq;
                                                                    }));
                                            }))));
    }

    /**
     * For each import-staff (non-unallocated, non-noStaff, valid enabled staff) member with a valid starting
     * station number, creates a timesheet spanning the main packing session period at their starting station.
     * Only creates if no timesheet exists for that staff+station, or none of the existing ones overlaps
     * [sessionStart, sessionEnd].
     */
    private Uni<Void> processCreateMissingImportStaff(Mutiny.Session session,
                                                      UWEServerMessage message,
                                                      Farm<?> farm) {
        // Coverage is indexed from all of the session's timesheets, keyed first by staff member
        // number and then by station number.
        log.info("\ud83d\udc65 Creating missing import staff timesheets for session {}", message.getPackingSessionId());
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(ent -> IActivityMasterService.getISystem(session, "GraderSystem", ent)
                        .chain(sys -> IActivityMasterService.getISystemToken(session, "GraderSystem", ent)
                                .chain(tok -> packingSessionService.getSession(session, message.getPackingSessionId())
                                        .chain(packingSession -> {
                                            if (packingSession == null) {
                                                log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                                return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                            }
                                            // All of the packing session's timesheets are read
                                            // once up front. No per-staff query is made inside the
                                            // loop.
                                            return staffTimesheetService.getSessionTimeSheetsForSession(session, packingSession.getId())
                                                    .chain(existingTimesheets -> {
                                                        // Index existing by staffId then by stationNumber
                                                        java.util.Map<Integer, java.util.Map<Integer, java.util.List<PackingStaffTimesheet>>> existingByStaffStation = new java.util.HashMap<>();
                                                        for (var ts : existingTimesheets) {
                                                            var staffNumber = ts.getStaffMemberNumber();
                                                            var stationNumber = ts.getStationNumber();
                                                            // Timesheets missing a staff or station number
                                                            // cannot be matched to a staff member's starting
                                                            // station, so they are left out of the index.
                                                            if (staffNumber == null || stationNumber == null) continue;
                                                            existingByStaffStation
                                                                    .computeIfAbsent(staffNumber, _k -> new java.util.HashMap<>())
                                                                    .computeIfAbsent(stationNumber, _k -> new java.util.ArrayList<>())
                                                                    .add(ts);
                                                        }
                                                        // As in the unallocated path, the session's start
                                                        // and end are both the overlap window and the span
                                                        // of each new timesheet.
                                                        java.time.OffsetDateTime sessionStart = packingSession.getStartDate();
                                                        java.time.OffsetDateTime sessionEnd = packingSession.getEndDate();

                                                        // A null staff set is treated as empty, so the
                                                        // request completes without creating anything.
                                                        return staffService.getStaffEnabled(session)
                                                                .onItem().ifNull().continueWith(java.util.Collections::emptySet)
                                                                .chain(enabledStaff -> {
                                                                    Uni<Void> seq = Uni.createFrom().voidItem();
                                                                    for (PackingStaff staff : enabledStaff) {
                                                                        if (staff == null) continue;
                                                                        // Staff without an ID, or with the unallocated staff
                                                                        // number as their ID, are not import staff here and
                                                                        // get no timesheet.
                                                                        if (staff.getStaffId() == null || staff.getStaffId() == StaffService.UnallocatedStaffNumber) continue; // skip unallocated/no-staff
                                                                        Integer startingStationNumber = staff.getStartingStationNumber();
                                                                        // Only starting stations 1 to 253 inclusive are
                                                                        // accepted. For example, 0 and 254 are skipped,
                                                                        // while 253 passes if the session has that station.
                                                                        if (startingStationNumber == null || startingStationNumber < 1 || startingStationNumber >= 254)
                                                                            continue;
                                                                        // The starting station must exist in this packing
                                                                        // session and carry a number. Otherwise the member
                                                                        // is skipped.
                                                                        Station<?> station = packingSession.getStation(startingStationNumber);
                                                                        if (station == null || station.getStationNumber() == null) continue;

                                                                        // Check existing coverage for this staff and station
                                                                        var byStation = existingByStaffStation.computeIfAbsent(staff.getStaffId(), _k -> new java.util.HashMap<>());
                                                                        var list = byStation.get(station.getStationNumber());
                                                                        // A staff member with no timesheet at this station
                                                                        // always gets one. One with timesheets there gets a
                                                                        // new one only if none of them overlaps the session
                                                                        // period.
                                                                        if (list != null && !list.isEmpty()) {
                                                                            boolean coveredByExisting = list.stream()
                                                                                    .anyMatch(ts -> timesheetOverlapsSession(ts, sessionStart, sessionEnd));
                                                                            if (coveredByExisting) {
                                                                                log.debug("\u2139\ufe0f Import-staff timesheet already covers session period for staff {} at station {}; skipping", staff.getStaffId(), station.getStationNumber());
                                                                                continue;
                                                                            }
                                                                            log.info("\ud83d\udccb Existing timesheet for staff {} at station {} does not cover session period ({} \u2013 {}); creating new one",
                                                                                    staff.getStaffId(), station.getStationNumber(), sessionStart, sessionEnd);
                                                                        }

                                                                        final var staffFinal = staff;
                                                                        final var stationFinal = station;
                                                                        // Creations run one after another in the order the
                                                                        // enabled staff set is iterated. Each uses the staff
                                                                        // member's own starting station.
                                                                        seq = seq.chain(() -> {
                                                                            // The new timesheet spans the session start to end,
                                                                            // with a random ID and a multiplier of 1. The staff
                                                                            // member is passed to createTimesheet separately.
                                                                            var ts = new PackingStaffTimesheet()
                                                                                    .setEndDateTime(sessionEnd)
                                                                                    .setStartDateTime(sessionStart)
                                                                                    .setStationNumber(stationFinal.getStationNumber())
                                                                                    .setId(java.util.UUID.randomUUID())
                                                                                    .setStaffMultiplier(1);
                                                                            // Per-staff failures are logged and recovered, like
                                                                            // the per-station failures in the unallocated path.
                                                                            // One bad record does not fail the request.
                                                                            return staffTimesheetService.createTimesheet(session,
                                                                                            farm,
                                                                                            staffFinal,
                                                                                            stationFinal,
                                                                                            packingSession,
                                                                                            ts,
                                                                                            null,
                                                                                            sys,
                                                                                            tok)
                                                                                    .onItem().invoke(() -> {
                                                                                        // The new timesheet is recorded under the member's
                                                                                        // station after creation succeeds. The skip checks
                                                                                        // for this request have already been made by then.
                                                                                        byStation.computeIfAbsent(stationFinal.getStationNumber(), _k -> new java.util.ArrayList<>()).add(ts);
                                                                                        log.info("\u2705 Created import-staff timesheet for staff {} at station {}", staffFinal.getStaffId(), stationFinal.getStationNumber());
                                                                                    })
                                                                                    .replaceWithVoid()
                                                                                    .onFailure().invoke(err -> log.error("\u274c Failed creating import-staff timesheet for staff {} station {}", staffFinal.getStaffId(), stationFinal.getStationNumber(), err))
                                                                                    .onFailure().recoverWithUni(() -> Uni.createFrom().voidItem());
                                                                        });
                                                                    }
                                                                    return seq;
                                                                });
                                                    });
                                        }))));
    }

    /**
     * True if the timesheet ends after the session's start and, where the session has an end,
     * starts before that end; false if a timesheet bound or the session start is missing.
     */
    private static boolean timesheetOverlapsSession(PackingStaffTimesheet ts,
                                                   java.time.OffsetDateTime sessionStart,
                                                   java.time.OffsetDateTime sessionEnd) {
        // Overlap is strict at both ends. A timesheet from 08:00 to 10:00 and a session from 10:00
        // to 16:00 only touch, so they do not overlap and a new timesheet would be created. An
        // open session (no end yet) is overlapped by every timesheet that ends after its start.
        var tsStart = ts.getStartDateTime();
        // Both timesheet bounds are required.
        var tsEnd = ts.getEndDateTime();
        // An open timesheet (no end) is never treated as covering the session. Staff or stations
        // holding only open timesheets therefore get a new one from the callers above.
        if (tsStart == null || tsEnd == null || sessionStart == null) {
            return false;
        }
        // Example: timesheet 09:00–11:00 and session 10:00–16:00. 11:00 is after 10:00 and 09:00
        // is before 16:00, so they overlap and no new timesheet is created.
        return tsEnd.isAfter(sessionStart) && (sessionEnd == null || tsStart.isBefore(sessionEnd));
    }

}
