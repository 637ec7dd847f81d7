/*
 * Declares reactive operations on a farm's list of string names. Each method runs within a Mutiny
 * session and an ISystems context, takes optional identity tokens, and returns a Uni that
 * completes with a List of strings.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * The self-bounded type parameter J lets each implementation name its own concrete type.
 */
public interface IWateringService<J extends IWateringService<J>>
{
    Uni<List<String>> list(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system,
                           UUID... identityToken);

    /**
     * Unlike list, add, remove and rename also take the farm name as a String alongside the Farm.
     */
    Uni<List<String>> add(Mutiny.Session session, String farmName, Farm<?> farm,
                          String name, ISystems<?, ?> system, UUID... identityToken);

    Uni<List<String>> remove(Mutiny.Session session, String farmName, Farm<?> farm,
                             String name, ISystems<?, ?> system, UUID... identityToken);

    Uni<List<String>> rename(Mutiny.Session session, String farmName, Farm<?> farm,
                             String oldName, String newName, ISystems<?, ?> system,
                             UUID... identityToken);
}
