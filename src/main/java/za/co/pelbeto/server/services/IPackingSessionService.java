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
 * The type parameter is bound to the interface itself, so an implementation names its own type as
 * J.
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
    /**
     * Every method here ends in UUID varargs. A caller may pass none, and the implementation then
     * gets an empty array rather than null.
     */
    Uni<Void> createNewSessionAssignedTimesheets(Session session, PackingSession<?> newSession, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<Void> createFarmPackingSessionMetaData(Session session, Farm<?> farm, PackingShed<?> shed, String slug, PackingSession<?> packingSession);

    Uni<PackingSession<?>> startNewSession(Session session, String sessionCode, Farm<?> farm, String name, String description, PackingSession<?> previousSession, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<Boolean> isSessionStarted(Session session, UUID packingShedId);

    Uni<PackingSession<?>> getSession(Session session, UUID id);

    Uni<PackingSession<?>> planNewSession(Session session, String name, Farm<?> farm, String description, PackingShed<?> packingShed, String slug, UUID tenantUUID, ISystems<?, ?> systems, UUID... farmsKey);

    /**
     * Unlike the other methods in this interface, this one takes no reactive Session argument.
     */
    Uni<PackingSession<?>> cloneLinesAndStationsParallel(String name, Farm<?> farm, String description, PackingShed<?> shed, PackingSession<?> fromSession, PackingSession<?> toSession, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingSession<?>> toPackingSessionRefresh(Session session, String slug, Farm<?> farm, String description, IArrangement<?, ?> vertexId, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingSession<?>> endSession(Session session, String name, Farm<?> farm, String description, String code, UUID packingSessionUUID, PackingSession<?> packedSession, String slug, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingSession<?>> updateCache(Session session, UUID packingSessionUUID, PackingSession<?> packingSession, ISystems<?, ?> systems, UUID... farmsKey);
}
