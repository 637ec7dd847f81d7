/*
 * Declares the asynchronous operations on packing sessions: starting, planning, ending, fetching
 * and refreshing a session, cloning its lines and stations, and writing its timesheets and farm
 * metadata. Every method returns a Mutiny Uni, which emits one item or a failure. Every method
 * that takes an ISystems ends with UUID varargs, which a caller may leave empty to pass a
 * zero-length array.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;

/**
 * The self-bound type parameter J lets an implementation name its own type, while
 * ISessionMetaDataService.processMetaData takes it as IPackingSessionService<?>.
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
    Uni<Void> createNewSessionAssignedTimesheets(Session session, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    Uni<Void> createFarmPackingSessionMetaData(Session session, Farm<?> farm, PackingShed<?> packingShed, String sessionName, PackingSession<?> packingSession);

    Uni<PackingSession<?>> startNewSession(Session session, String farmName, Farm<?> farm, String packShedName, String sessionName, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    Uni<Boolean> isSessionStarted(Session session, UUID packingSessionId);

    Uni<PackingSession<?>> getSession(Session session, UUID id);

    Uni<PackingSession<?>> planNewSession(Session session, String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, String sessionName, UUID oldSessionId, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Unlike every other method in this interface, this one takes no Session. The target session
     * comes before the source session, and both are PackingSession, so swapping them still
     * compiles.
     */
    Uni<PackingSession<?>> cloneLinesAndStationsParallel(String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, PackingSession<?> targetSession, PackingSession<?> sourceSession, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> toPackingSessionRefresh(Session session, String farmName, Farm<?> farm, String packShedName, IArrangement<?, ?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> endSession(Session session, String farmName, Farm<?> farm, String packShedName, String sessionName, UUID sessionId, PackingSession<?> packingSession, String newSessionName, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> updateCache(Session session, UUID packingSessionUUID, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);
}
