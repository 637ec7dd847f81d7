package za.co.pelbeto.messaging.server.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

/**
 * The connection records of the grader servers' COM ports.
 */
public interface IServerCraftService<J extends IServerCraftService<J>>
{
    /**
     * The recorded connection of a COM port with a device of this type; fails when there is none.
     */
    Uni<ComPortConnection<?>> findConnection(Mutiny.Session session, ComPortType type, Integer comPort, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Records the connection of a COM port with a device of this type; it gets the record's id.
     */
    Uni<ComPortConnection<?>> createConnection(Mutiny.Session session, ComPortType type, Integer comPort, ComPortConnection<?> connection, ISystems<?, ?> system,
                                               UUID... identityToken);

    /**
     * The timings of a COM port's connection: the ones given, else the defaults.
     */
    Uni<UWEGraderConnectionProperties<?>> createConnectionProperties(Mutiny.Session session, ComPortType type, Integer comPort,
                                                                     UWEGraderConnectionProperties<?> properties, ISystems<?, ?> system, UUID... identityToken);
}
