package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

/**
 * Service contract for station-level operations.
 */
public interface IStationService<J extends IStationService<J>>
{
    /**
     * Returns the pack instruction groups for a station.
     */
    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station,
                                                ISystems<?, ?> systems, UUID... sessionId);

    /**
     * Returns the pack instruction groups for a station, scoped to the given user group.
     */
    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station,
                                                String userGroup, ISystems<?, ?> systems, UUID... sessionId);

    /**
     * Creates a new station for a given packshed and line at the specified number.
     */
    Uni<Station<?>> createStation(String packshedName, Farm<?> farm, String action,
                                  SessionLine line, Integer stationNumber,
                                  Station<?> station, PackingSession<?> session,
                                  ISystems<?, ?> systems,
                                  UUID... sessionId);

    /**
     * Updates a station.
     */
    Uni<Station<?>> updateStation(@Deprecated String farmName, Farm<?> farm, @Deprecated String packshedName,
                                  @Deprecated SessionLine line, Integer stationNumber,
                                  PackingSession<?> session, Grader grader,
                                  Station<?> stationMetadata,
                                  ISystems<?, ?> systems,
                                  UUID... sessionId);

    /**
     * Finds a station for a given session line and station number.
     */
    Uni<Station<?>> findStation(Mutiny.Session session, String packshedSelect, Farm<?> farm,
                                String action,
                                SessionLine line, Integer stationNumber,
                                Grader grader,
                                ISystems<?, ?> systems,
                                UUID... sessionId);

    /**
     * Looks up a station from the line's UUID and the station number alone. Unlike findStation, it
     * takes neither a SessionLine nor a Grader, so callers that hold only the line identifier can
     * use it.
     */
    Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String packshedSelect, Farm<?> farm,
                                String action,
                                UUID lineId, Integer stationNumber,
                                ISystems<?, ?> systems,
                                UUID... sessionId);

    /**
     * Builds a Station from a packshed name, session line and station number, with existing
     * station metadata passed alongside. The trailing UUIDs are named session arrangement ids
     * here, not the sessionId used by the other methods.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, String packshedName, Farm<?> farm, String action,
                              PackingSession packingSession, SessionLine line, Integer stationNumber,
                              Station<?> stationMetadata,
                              ISystems<?, ?> systems,
                              UUID... sessionArrangementId);

    /**
     * Builds a Station from a Grader and an IArrangement instead of a packshed name and station
     * number. The ISystems argument is named originatingSystem here but has the same type as
     * elsewhere in this contract.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String action, PackingSession packingSession,
                              SessionLine line, Grader grader, IArrangement<?,?> arrangement,
                              ISystems<?, ?> originatingSystem,
                              UUID... sessionArrangementId);
    
    /**
     * Encapsulates the parameters needed to update a station.
     */
    record StationUpdateContext(String farmName, Farm<?> farm, String packshedName,
                                SessionLine line, Integer stationNumber,
                                PackingSession<?> packingSession, Grader grader,
                                Station<?> station) {
    }
}
