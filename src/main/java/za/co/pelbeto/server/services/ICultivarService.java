/*
 * Declares the reactive operations on a farm's cultivars: listing, creating, updating, deleting,
 * fetching by id and converting from an involved party. Each is scoped to a farm, the grader
 * system and optional identity tokens.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Cultivar;
import za.co.pelbeto.client.farms.Farm;

/**
 * Service contract for the cultivars of a farm.
 */
public interface ICultivarService<J extends ICultivarService<J>>
{
    Uni<List<Cultivar>> listByFarm(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    Uni<Cultivar> create(Mutiny.Session session, String farmName, Farm<?> farm, Cultivar cultivar, ISystems<?, ?> system, UUID... identityToken);

    Uni<Cultivar> update(Mutiny.Session session, String farmName, Farm<?> farm, Cultivar cultivar, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Deletion is by cultivar id and yields a Boolean, unlike create and update, which yield the
     * Cultivar.
     */
    Uni<Boolean> delete(Mutiny.Session session, String farmName, Farm<?> farm, UUID cultivarId, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The lookups take only the Farm, while the writes take both the farm name and the Farm.
     */
    Uni<Cultivar> getById(Mutiny.Session session, Farm<?> farm, UUID id, ISystems<?, ?> system, UUID... identityToken);

    Uni<Cultivar> toCultivar(Mutiny.Session session, Farm<?> farm, IInvolvedParty<?, ?> ipCultivar, ISystems<?, ?> system, UUID... identityToken);
}
