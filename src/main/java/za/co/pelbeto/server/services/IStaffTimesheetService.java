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

/**
 * Nearly every lookup takes the packing session UUID right after the Session. The overloads below
 * differ in which Integer IDs, times and flags follow it.
 */
public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>>
{

    Uni<Boolean> removeTimeSheets(Session session, UUID packingSessionID, Integer stationID, Integer stationDefinitionID);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> updateCache(Session session, boolean replaceFullList, UUID packingSessionID, List<PackingStaffTimesheet> timesheets);

    Uni<PackingStaffTimesheet> createTimesheet(Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> staffCommunicationToken, ISystems<?, ?> systems, UUID... farms);

    Uni<PackingStaffTimesheet> updateTimesheet(Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station, PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> staffCommunicationToken, ISystems<?, ?> systems, UUID... farms);

    Uni<PackingStaffTimesheet> removeTimesheet(Session session, Farm<?> farm, PackingSession<?> packingSession, PackingStaffTimesheet timesheet);

    /**
     * The parameter named OffsetDateTime shares the type's name. Java allows this because variable
     * and type names are kept apart. Inside an implementation, though, that simple name resolves
     * to the variable wherever either could be meant.
     */
    Uni<Boolean> isStaffLoggedIn(Session session, PackingStaff packingStaff, PackingSession<?> packingSession, Station<?> station, OffsetDateTime OffsetDateTime);

    Uni<PackingStaffTimesheet> isLoggedIn(Session session, UUID packingSessionID, Integer stationID, OffsetDateTime OffsetDateTime);

    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime OffsetDateTime);

    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime startTime, OffsetDateTime EndTime);

    Uni<List<PackingStaffTimesheet>> toTimesheets(Session session, UUID packingSessionID);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer timesheet);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer stationID, OffsetDateTime startTime);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Session session, UUID packingSessionID, Integer timesheetResultsandActions, OffsetDateTime startTime, OffsetDateTime EndTime);

    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Session session, UUID packingSessionID, Integer graderID, Integer stationDefinitionID);

    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Session session, UUID packingSessionID, Integer stationID, Integer station, OffsetDateTime startTime);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer staffID);

    /**
     * The getStaffTimeSheets overloads take an Integer, an OffsetDateTime or a boolean as the
     * fourth argument. A bare null there matches both the Integer and the OffsetDateTime forms and
     * does not compile.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer timesheetResultsandActions, OffsetDateTime startTime);

    //Allow for processing of timesheets in the cache regardless of if they are closed or not
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer timesheetResultsandActions, boolean includeActiveTimesheets, boolean removeNoProductionOrViewTimesheets);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer timesheetResultsandActions, boolean includeActiveTimesheets);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer timesheetResultsandActions, OffsetDateTime startTime, boolean includeActiveTimesheets);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer staffNumber, Integer station);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Session session, UUID packingSessionID, Integer graderID, Integer stationDefinitionID, OffsetDateTime startTime);

    /**
     * The two getStaffTimeSheet forms differ in arity: two UUIDs here, and an Integer between the
     * UUIDs in the next one.
     */
    Uni<PackingStaffTimesheet> getStaffTimeSheet(Session session, UUID packingSessionID, UUID timesheetID);

    Uni<PackingStaffTimesheet> getStaffTimeSheet(Session session, UUID packingSessionID, Integer staffID, UUID packingSession);

    Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Session session, UUID packingSessionID, Integer staffID, OffsetDateTime startTime);

    Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Session session, UUID packingSessionID, Integer staffID, OffsetDateTime startTime);

}
