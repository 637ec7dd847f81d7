/*
 * Declares reads, updates and refreshes of packing session metadata for a packing shed, returning
 * Mutiny Unis of PackingSessionMetaDataDTO. Three methods have default bodies.
 * refreshSessionsMetaData by shed forwards to the overload by shed id, and the two clearCache
 * methods do nothing unless an implementation overrides them.
 */
package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

public interface ISessionMetaDataService
{
    Uni<PackingSessionMetaDataDTO> getSessionMetaData(Session session, PackingShed<?> packingShed, UUID packingSessionID);

    Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Session session, UUID packingShedID);

    Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Session session, PackingShed<?> packingShed);

    /**
     * The AtomicBoolean and TreeSet arguments are mutable holders owned by the caller and can be
     * shared over several calls. A TreeSet orders entries by its comparator or their natural order
     * and keeps just one of any that compare equal. The IPackingSessionService is passed in on
     * each call.
     */
    Uni<PackingSessionMetaDataDTO> processMetaData(Session session,
                                                   PackingSessionMetaDataDTO sessionEntityMetaData,
                                                   AtomicBoolean updateRequired,
                                                   Set<UUID> activeSessions,
                                                   PackingShed<?> packingShed,
                                                   IPackingSessionService<?> packingSessionService,
                                                   TreeSet<PackingSessionMetaDataDTO> newMetaData);

    Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Session session, PackingShed<?> packingShed, List<PackingSessionMetaDataDTO> metaData);

    Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Session session, PackingShed<?> packingShed, PackingSessionMetaDataDTO metaData);

    Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Session session, PackingShed<?> packingShed);

    Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Session session, PackingSessionMetaDataDTO result);

    Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Session session, UUID packingShedID);


    /**
     * Calls packingShed.getId() before anything else, so a null shed throws NullPointerException
     * right here rather than yielding a failed Uni.
     */
    default Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Session session, PackingShed<?> packingShed)
    {
        return refreshSessionsMetaData(session, packingShed.getId());
    }

    // Clear all cached session metadata.
    default void clearCache()
    {
        // No-op default; implementations may override
    }

    // Clear cached session metadata for a specific packing shed.
    default void clearCache(UUID packingShedID)
    {
        // No-op default; implementations may override
    }

}
