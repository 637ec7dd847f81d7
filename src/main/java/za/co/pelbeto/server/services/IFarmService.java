/*
 * Declares the reactive farm operations: creating a farm by name, loading one by id or listing
 * all, mapping ids to names, updating a farm and keeping its cache.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * Service contract for farms: create, load, update and cache them.
 */
public interface IFarmService<J extends IFarmService<J>>
{
    /**
     * Three createFarm overloads take a name alone, a name with an autoOpen flag, or a name with a
     * prepared Farm.
     */
    Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, ISystems<?, ?> system, UUID... identityToken);

    Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, boolean autoOpen, ISystems<?, ?> system, UUID... identityToken);

    Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    /**
     * getAllFarms and farmIdToNameMap take only the session, with no system or identity token.
     */
    Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session);

    Uni<Farm<?>> getFarm(Mutiny.Session session, UUID uuid, ISystems<?, ?> system, UUID... identityToken);

    Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session);

    Uni<String> getFarmName(Mutiny.Session session, UUID farmPartyId, ISystems<?, ?> system, UUID... identityToken);

    Uni<Farm<?>> toFarm(Mutiny.Session session, UUID farmPartyId, ISystems<?, ?> system, UUID... identityToken);

    /**
     * updateFarm, removeCache and updateCache all address the farm by its UUID.
     */
    Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    Uni<Void> removeCache(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);

    Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);
}
