package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * Service contract for a farm's watering systems, each addressed by name. Every operation yields a
 * list of names.
 */
public interface IWateringService<J extends IWateringService<J>>
{
    Uni<List<String>> list(Mutiny.Session s, Farm<?> farm, ISystems<?, ?> systems,
                           UUID... sessionId);

    Uni<List<String>> add(Mutiny.Session s, String waterSystemName, Farm<?> farm,
                          String userGroupName, ISystems<?, ?> systems, UUID... sessionId);

    Uni<List<String>> remove(Mutiny.Session s, String waterSystemName, Farm<?> farm,
                             String userGroupName, ISystems<?, ?> systems, UUID... sessionId);

    /**
     * newName comes after userGroupName, not after oldName. Swapping the String arguments still
     * compiles.
     */
    Uni<List<String>> rename(Mutiny.Session s, String oldName, Farm<?> farm,
                             String userGroupName, String newName, ISystems<?, ?> systems,
                             UUID... sessionId);
}
