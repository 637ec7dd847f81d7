/*
 * Declares asynchronous reads and writes of staff timesheets within a packing session: create,
 * update and remove, logged-in checks at a time, and many filtered lookups by session, station,
 * staff number and time. Most methods take the caller's Hibernate Reactive Session and the packing
 * session's UUID, and each returns a Mutiny Uni. The lookups are heavily overloaded, so argument
 * order and types decide which overload a call binds to.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;

public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>>
{

    /**
     * removeTimeSheets emits a Boolean, while removeTimesheet further down takes a timesheet
     * object and emits a PackingStaffTimesheet.
     */
    Uni<Boolean> removeTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber, Integer stationNumber);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> updateCache(Session session, boolean replaceFullList, UUID packingSessionID, List<PackingStaffTimesheet> timesheets);

    Uni<PackingStaffTimesheet> createTimesheet(Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> createdBy, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaffTimesheet> updateTimesheet(Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> createdBy, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaffTimesheet> removeTimesheet(Session session, Farm<?> farm, PackingSession<?> packingSession, PackingStaffTimesheet timesheet);

    /**
     * isStaffLoggedIn answers with a Boolean from the staff, session and station objects.
     * isLoggedIn instead takes ids and no station and emits a timesheet.
     */
    Uni<Boolean> isStaffLoggedIn(Session session, PackingStaff packingStaff, PackingSession<?> packingSession, Station<?> station, OffsetDateTime atTime);

    Uni<PackingStaffTimesheet> isLoggedIn(Session session, UUID packingSessionID, Integer packingStaffNumber, OffsetDateTime atTime);

    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime atTime);

    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime startTime, OffsetDateTime endTime);

    Uni<List<PackingStaffTimesheet>> toTimesheets(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer stationNumber);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, OffsetDateTime atTime);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * getStationStaffTimeSheets takes stationNumber before packingStaffNumber, the reverse of
     * getStaffTimeSheets below. Both are Integer, so swapped arguments still compile.
     */
    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, Integer packingStaffNumber);

    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, Integer packingStaffNumber, OffsetDateTime atTime);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber);

    /**
     * With an Integer and an OffsetDateTime this overload takes the Integer as packingStaffNumber.
     * The overload below that adds a boolean takes the Integer as stationNumber.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber, OffsetDateTime atTime);

    //Allow for processing of timesheets in the cache regardless of if they are closed or not
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber, boolean includeActiveTimesheets, boolean removeNoProductionOrViewTimesheets);

    /**
     * Here the Integer is stationNumber, while in the five-argument overload above it is
     * packingStaffNumber. getStaffTimeSheets(s, id, 7, true) passes 7 as a station, but
     * getStaffTimeSheets(s, id, 7, true, false) passes 7 as a staff number.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, boolean includeActiveTimesheets);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer stationNumber, OffsetDateTime atTime, boolean includeActiveTimesheets);

    /**
     * Takes packingStaffNumber then stationNumber. getStaffTimeSheets(s, id, 3, 12) passes staff 3
     * and station 12, whereas getStationStaffTimeSheets(s, id, 3, 12) passes station 3 and staff
     * 12.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber, Integer stationNumber);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer packingStaffNumber, Integer stationNumber, OffsetDateTime atTime);

    Uni<PackingStaffTimesheet> getStaffTimeSheet(Session session, UUID packingSessionID, UUID timeSheetId);

    Uni<PackingStaffTimesheet> getStaffTimeSheet(Session session, UUID packingSessionID, Integer packingStaffNumber, UUID timeSheetId);

    /**
     * Both time-based queries take a lower bound, fromTime here and afterTime in the next method.
     * Both emit a List rather than a single timesheet.
     */
    Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Session session, UUID packingSessionID, Integer packingStaffNumber, OffsetDateTime fromTime);

    Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Session session, UUID packingSessionID, Integer packingStaffNumber, OffsetDateTime afterTime);

}
