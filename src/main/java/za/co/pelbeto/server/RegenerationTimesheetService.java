/*
 * Rebuilds and resets staff timesheets for a packing session through injected session, staff and
 * timesheet services, all within one caller-supplied Hibernate Reactive session. The ensure
 * methods walk the session's stations and, for each staff member, create a baseline timesheet
 * spanning one year only where a lookup finds none, so repeated runs do not duplicate rows. The
 * reset methods load the session's timesheets and empty selected result maps on the loaded objects
 * in place. Work on each station and each staff member is chained one after another, so a single
 * reactive session is never used by two operations at once.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.server.services.IStationService;
import za.co.pelbeto.staff.server.StaffService;

/**
 * Guice keeps one shared instance, and its only fields are the injected services, so concurrent
 * callers share no per-call state here.
 */
@Singleton
@Log4j2
public class RegenerationTimesheetService {

    /**
     * Used for every timesheet lookup, creation, cache refresh and per-session list load in this
     * class.
     */
    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;
    /**
     * Supplies the enabled staff set and the unallocated staff record.
     */
    @Inject
    private IStaffService<?> staffService;
    @Inject
    private IFarmService<?> farmService;
    @Inject
    private IStationService<?> stationService;
    /**
     * Used only by recreateMissingTimesheets, which has it create the session's assigned
     * timesheets.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Recreates missing timesheets by delegating to packingSessionService.createNewSessionAssignedTimesheets,
     * then clears the session timesheet map and refreshes the cache.
     *
     * @param session The reactive database session
     * @param farm The farm entity
     * @param shed The packing shed entity
     * @param packing The packing session entity
     * @param system The systems entity
     * @param token Optional token
     * @return Uni<Void>
     */

    public Uni<Void> recreateMissingTimesheets(Mutiny.Session session,
                                               Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
                                               ISystems<?, ?> system, UUID... token) {

        // With no packing session there is nothing to recreate, so an already-completed void Uni
        // is returned instead of failing.
        if (packing == null) {
            return Uni.createFrom().voidItem();
        }
        log.info("\ud83d\udd52 Checking/Recreating missing timesheets for session: {}", packing.getId());

        // The failure hook only logs and rethrows; it does not recover, so a creation error skips
        // the map and cache steps and reaches the caller.
        return packingSessionService.createNewSessionAssignedTimesheets(session, packing, system, token)
                .onFailure().invoke(t -> log.warn("\u26a0\ufe0f Failed creating assigned timesheets - {}", t.toString()))
                .chain(ignored ->
                        staffTimesheetService.getSessionTimeSheetsMap(session, packing.getId())
                                .chain(map -> {
                                    log.info("Timesheets map for session {} contains {} entries", packing.getId(), map.size());
                                    // The loaded collection is emptied only after its size is
                                    // logged, and updateCache is then told to refresh for this
                                    // session with an empty list.
                                    map.clear();
                                    return staffTimesheetService.updateCache(session, true, packing.getId(), Collections.emptyList());
                                })
                )
                .replaceWithVoid();
    }

    /**
     * Ensures that every packing station in the session has at least one baseline timesheet
     * for the unallocated staff member (Number 0).
     *
     * @param session The reactive database session
     * @param farm The farm entity
     * @param shed The packing shed entity
     * @param packing The packing session entity
     * @param system The systems entity
     * @param token Optional token
     * @return Uni<Void>
     */
    public Uni<Void> ensureUnallocatedTimesheets(Mutiny.Session session,
                                                 Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
                                                 ISystems<?, ?> system, UUID... token) {
        // packing is dereferenced here before any check, so callers must pass a non-null session,
        // unlike recreateMissingTimesheets.
        log.info("\ud83d\udd52 Ensuring unallocated staff timesheets for session: {}", packing.getId());

        return resolveUnallocatedStaff(session, farm, system, token)
                .chain(unallocated -> {
                    // A missing unallocated staff member ends the chain quietly, because
                    // resolveUnallocatedStaff has already logged the warning.
                    if (unallocated == null) {
                        return Uni.createFrom().voidItem();
                    }

                    // The planning date is preferred here, while ensureMissingStaffTimesheets
                    // prefers the start date; each falls back to the other.
                    OffsetDateTime start = packing.getPlanningDate();
                    if (start == null) {
                        start = packing.getStartDate();
                    }
                    // Baselines run one year from the chosen start, or from now if neither date is
                    // set, so they cover the whole session.
                    OffsetDateTime end = start != null ? start.plusYears(1) : OffsetDateTime.now().plusYears(1);

                    return ensureBaselineForStaff(session, farm, packing, unallocated, start, end, system, token);
                });
    }

    /**
     * Ensures that every enabled staff member has a baseline timesheet
     * at their starting station in the current packing session.
     *
     * @param session The reactive database session
     * @param farm The farm entity
     * @param shed The packing shed entity
     * @param packing The packing session entity
     * @param system The systems entity
     * @param token Optional token
     * @return Uni<Void>
     */
    public Uni<Void> ensureMissingStaffTimesheets(Mutiny.Session session,
                                                  Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing,
                                                  ISystems<?, ?> system, UUID... token) {
        log.info("\ud83d\udd52 Ensuring baseline timesheets for all currently enabled staff for session: {}", packing.getId());

        // The start date is preferred here, with the planning date as fallback; this is the
        // reverse of ensureUnallocatedTimesheets.
        OffsetDateTime start = packing.getStartDate() != null ? packing.getStartDate() : packing.getPlanningDate();
        OffsetDateTime end = start != null ? start.plusYears(1) : OffsetDateTime.now().plusYears(1);

        // A null enabled set becomes an empty one, which ensureBaselineForEnabledStaff treats as
        // nothing to do.
        return staffService.getStaffEnabled(session)
                .onItem().ifNull().continueWith(Collections::emptySet)
                .chain(enabled -> ensureBaselineForEnabledStaff(session, farm, packing, enabled, start, end, system, token));
    }

    /**
     * Clears all aggregate result maps of the existing staff timesheets for the session.
     *
     * @param session The reactive database session
     * @param sid The session ID
     * @return Uni<Void>
     */

    public Uni<Void> resetStaffTimesheets(Mutiny.Session session, UUID sid) {
        log.info("\ud83d\udd52 Clearing staff timesheet aggregates for session: {}", sid);

        // A null result becomes an empty list, so clearing runs over nothing instead of throwing,
        // and the loaded objects are changed in place.
        return staffTimesheetService.getSessionTimeSheetsMap(session, sid)
                .onItem().ifNull().continueWith(Collections::emptyList)
                .invoke(this::clearTimesheetAggregates)
                .replaceWithVoid();
    }

    /**
     * Clears the scale + waste aggregate result maps of the existing staff timesheets for the session.
     *
     * @param session The reactive database session
     * @param sid The session ID
     * @return Uni<Void>
     */

    public Uni<Void> resetScaleAndWasteTimesheets(Mutiny.Session session, UUID sid) {
        log.info("\ud83d\udd52 Clearing scale + waste timesheet aggregates for session: {}", sid);

        // Same flow as resetStaffTimesheets, but barcode and intake-barcode maps are left intact.
        return staffTimesheetService.getSessionTimeSheetsMap(session, sid)
                .onItem().ifNull().continueWith(Collections::emptyList)
                .invoke(this::clearScaleAndWasteTimesheetAggregates)
                .replaceWithVoid();
    }

    /**
     * Looks up the unallocated staff record, logging a warning with the farm id when none exists;
     * the farm is used only in that message.
     */
    public Uni<PackingStaff> resolveUnallocatedStaff(Mutiny.Session session, Farm<?> farm,
                                                      ISystems<?, ?> system, UUID... token) {
        return staffService.getNoStaffMember(session)
                .onItem().ifNull().continueWith(() -> {
                    log.warn("\u26a0\ufe0f Could not find unallocated staff (number 0) for farm {}", farm.getId());
                    return null;
                });
    }

    /**
     * Creates missing baseline timesheets for one staff member across the session's stations,
     * choosing which stations apply from the staff number.
     */
    public Uni<Void> ensureBaselineForStaff(Mutiny.Session session, Farm<?> farm,
                                             PackingSession<?> packing, PackingStaff staff,
                                             OffsetDateTime start, OffsetDateTime end,
                                             ISystems<?, ?> system, UUID... token) {
        if (staff == null) return Uni.createFrom().voidItem();

        // Unallocated staff (number 0 or -10111) get a timesheet on every station;
        // other staff only on their starting station.
        Integer staffId = staff.getStaffId();
        // For example, with stations 1, 2 and 3, an unallocated member gets a baseline on all
        // three, while a member whose starting station is 3 gets one only on station 3.
        boolean isUnallocated = staffId != null && (staffId == 0 || staffId == StaffService.UnallocatedStaffNumber);

        Integer startingStation = staff.getStartingStationNumber();

        // Stations are processed in order, one at a time, so each lookup-then-create finishes
        // before the next starts on the shared session.
        return Multi.createFrom().iterable(packing.getStations())
                .onItem().transformToUniAndConcatenate(station -> {
                    // A regular member with no starting station matches no station and gets no
                    // timesheet.
                    if (!isUnallocated && (startingStation == null || !startingStation.equals(station.getStationNumber()))) {
                        return Uni.createFrom().voidItem();
                    }
                    return createBaselineTimesheet(session, farm, staff, station, packing, start, end, system, token);
                })
                .collect().asList()
                .replaceWithVoid();
    }

    /**
     * Runs ensureBaselineForStaff for each enabled member in turn; the empty check also keeps
     * collect().last() from having no item to emit.
     */
    public Uni<Void> ensureBaselineForEnabledStaff(Mutiny.Session session, Farm<?> farm,
                                                   PackingSession<?> packing, Set<PackingStaff> enabled,
                                                   OffsetDateTime start, OffsetDateTime end,
                                                   ISystems<?, ?> system, UUID... token) {
        if (enabled == null || enabled.isEmpty()) {
            return Uni.createFrom().voidItem();
        }

        return Multi.createFrom().iterable(enabled)
                .onItem().transformToUniAndConcatenate(staff ->
                        ensureBaselineForStaff(session, farm, packing, staff, start, end, system, token)
                )
                .collect().last()
                .replaceWithVoid();
    }

    /**
     * Creates a timesheet only when the lookup by session, staff number and station returns
     * nothing, which makes repeated calls idempotent.
     */
    public Uni<Void> createBaselineTimesheet(Mutiny.Session session, Farm<?> farm,
                                              PackingStaff staff, Station<?> station,
                                              PackingSession<?> packing, OffsetDateTime start,
                                              OffsetDateTime end, ISystems<?, ?> system, UUID... token) {
        return staffTimesheetService.getStaffTimeSheets(session, packing.getId(), staff.getStaffId(), station.getStationNumber())
                .chain(list -> {
                    // Any existing timesheet for this staff and station, even one with other
                    // dates, counts as present, and no new one is made.
                    if (list != null && !list.isEmpty()) {
                        return Uni.createFrom().voidItem();
                    }

                    log.debug("\ud83d\udcdd Creating baseline timesheet for staff {} at station {} session {}",
                            staff.getStaffId(), station.getStationNumber(), packing.getId());

                    // The new timesheet carries the staff number, station, session and the
                    // one-year window; other fields are left to createTimesheet.
                    PackingStaffTimesheet newTs = new PackingStaffTimesheet();
                    newTs.setStaffMemberNumber(staff.getStaffId());
                    newTs.setStationNumber(station.getStationNumber());
                    newTs.setPackingSessionId(packing.getId());
                    newTs.setStartDateTime(start);
                    newTs.setEndDateTime(end);

                    // null is passed in the argument slot after the new timesheet, and the created
                    // entity is discarded, keeping only completion.
                    return staffTimesheetService.createTimesheet(session, farm, staff, station,
                            packing, newTs, null, system, token)
                            .replaceWithVoid();
                });
    }

    /**
     * Empties scale, barcode, waste, intake-scale and intake-barcode results on each timesheet,
     * each in its own try so one failing map does not stop the rest.
     */
    public void clearTimesheetAggregates(List<PackingStaffTimesheet> list) {
        // A null list is ignored so the method can also be called directly, outside the reset
        // chain.
        if (list == null) return;

        // Only clear map entries so the same map instances are kept.
        final UUID WASTE_DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        // Null entries are skipped, and the remaining timesheets are all handled even if an
        // earlier one throws.
        for (PackingStaffTimesheet ts : list) {
            if (ts == null) continue;

            try {
                if (ts.getScaleResults() != null) {
                    ts.getScaleResults().clear();
                }
            } catch (Throwable ignored) {
            }

            try {
                if (ts.getBarcodeResults() != null) {
                    ts.getBarcodeResults().clear();
                }
            } catch (Throwable ignored) {
            }

            try {
                // The waste map is cleared, then one empty WasteTotalsType is stored under the
                // default key, so a reset waste map holds that single entry.
                if (ts.getWasteResults() != null) {
                    ts.getWasteResults().clear();
                }
                // Always re-add the default waste entry.
                ts.getWasteResults().put(WASTE_DEFAULT_UUID, new WasteTotalsType());
            } catch (Throwable ignored) {
            }

            try {
                if (ts.getIntakeScaleResults() != null) {
                    ts.getIntakeScaleResults().clear();
                }
            } catch (Throwable ignored) {
            }

            try {
                if (ts.getIntakeBarcodeResults() != null) {
                    ts.getIntakeBarcodeResults().clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Same in-place clearing as clearTimesheetAggregates, limited to scale, waste and intake-scale
     * maps; barcode data survives.
     */
    public void clearScaleAndWasteTimesheetAggregates(List<PackingStaffTimesheet> list) {
        if (list == null) return;

        // Only clear map entries so the same map instances are kept.
        final UUID WASTE_DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        for (PackingStaffTimesheet ts : list) {
            if (ts == null) continue;

            try {
                if (ts.getScaleResults() != null) {
                    ts.getScaleResults().clear();
                }
            } catch (Throwable ignored) {
            }

            try {
                // As in the full reset, the waste map ends with only the default-keyed empty
                // totals entry.
                if (ts.getWasteResults() != null) {
                    ts.getWasteResults().clear();
                }
                // Always re-add the default waste entry.
                ts.getWasteResults().put(WASTE_DEFAULT_UUID, new WasteTotalsType());
            } catch (Throwable ignored) {
            }

            try {
                if (ts.getIntakeScaleResults() != null) {
                    ts.getIntakeScaleResults().clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Loads the session's timesheets and clears only their barcode and intake-barcode maps,
     * leaving scale and waste totals unchanged.
     */
    public Uni<Void> resetBarcodeTimesheets(Mutiny.Session session, UUID sid) {
        log.info("\ud83d\udd52 Clearing barcode timesheet aggregates for session: {}", sid);

        return staffTimesheetService.getSessionTimeSheetsMap(session, sid)
                .onItem().ifNull().continueWith(Collections::emptyList)
                .invoke(this::clearBarcodeTimesheetAggregates)
                .replaceWithVoid();
    }

    /**
     * Clears barcode and intake-barcode results in place; no default entry is re-added, so both
     * maps end up empty.
     */
    public void clearBarcodeTimesheetAggregates(List<PackingStaffTimesheet> list) {
        if (list == null) return;

        // Only clear map entries so the same map instances are kept.
        for (PackingStaffTimesheet ts : list) {
            if (ts == null) continue;

            // Each map has its own try, so an error clearing barcode results still lets
            // intake-barcode results be cleared.
            try {
                if (ts.getBarcodeResults() != null) {
                    ts.getBarcodeResults().clear();
                }
            } catch (Throwable ignored) {
            }

            try {
                if (ts.getIntakeBarcodeResults() != null) {
                    ts.getIntakeBarcodeResults().clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
