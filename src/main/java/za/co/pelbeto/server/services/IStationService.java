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
                                                ISystems<?, ?> system, UUID... identityToken);

    /**
     * Returns the pack instruction groups for a station, scoped to the given rules type.
     */
    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station,
                                                String rulesType, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Creates a new station for a given packshed and line at the specified number.
     */
    Uni<Station<?>> createStation(String farmName, Farm<?> farm, String packshedName,
                                  SessionLine line, Integer stationNumber,
                                  Station<?> station, PackingSession<?> packingSession,
                                  ISystems<?, ?> system,
                                  UUID... identityToken);

    /**
     * Updates a station.
     */
    Uni<Station<?>> updateStation(@Deprecated String farmName, Farm<?> farm, @Deprecated String packshedName,
                                  @Deprecated SessionLine line, Integer stationNumber,
                                  PackingSession<?> packingSession, Grader grader,
                                  Station<?> station,
                                  ISystems<?, ?> system,
                                  UUID... identityToken);

    /**
     * Finds a station for a given session line and station number.
     */
    Uni<Station<?>> findStation(Mutiny.Session session, String farmName, Farm<?> farm,
                                String packshedName,
                                SessionLine line, Integer stationNumber,
                                Grader grader,
                                ISystems<?, ?> system,
                                UUID... identityToken);

    /**
     * Looks up a station from the packing session's UUID and the station number alone. Unlike
     * findStation, it takes neither a SessionLine nor a Grader, so callers that hold only the session
     * identifier can use it.
     */
    Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String farmName, Farm<?> farm,
                                String packshedName,
                                UUID packingSessionId, Integer stationNumber,
                                ISystems<?, ?> system,
                                UUID... identityToken);

    /**
     * Builds a Station from a packshed name, session line and station number, with existing
     * station metadata passed alongside.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                              PackingSession packingSession, SessionLine line, Integer stationNumber,
                              Station<?> station,
                              ISystems<?, ?> system,
                              UUID... identityToken);

    /**
     * Builds a Station from a Grader and an IArrangement instead of a packshed name and station
     * number.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String packshedName, PackingSession packingSession,
                              SessionLine line, Grader grader, IArrangement<?,?> arrangement,
                              ISystems<?, ?> system,
                              UUID... identityToken);
    
    /**
     * Encapsulates the parameters needed to update a station.
     */
    record StationUpdateContext(String farmName, Farm<?> farm, String packshedName,
                                SessionLine line, Integer stationNumber,
                                PackingSession<?> packingSession, Grader grader,
                                Station<?> station) {
    }
}
