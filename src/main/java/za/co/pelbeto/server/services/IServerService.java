/*
 * Declares asynchronous operations for a packing shed's servers: looking up a COM port's type for
 * a farm, adding a grader to a server and refreshing a cached server, each returning a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;

public interface IServerService<J extends IServerService<J>>
{

    Uni<ComPortType> getTypeForComPort(Session session, Farm farm, int comPort, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Farm and PackingShed are raw types here, so generic checks on them are off. serverNumber is
     * a boxed Integer and may be null, while getTypeForComPort takes a primitive int.
     */
    Uni<Server> addGrader(Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, Grader grader, ISystems<?, ?> system, UUID... identityToken);

    Uni<Server> updateCache(Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, ISystems<?, ?> system, UUID... identityToken);

}
