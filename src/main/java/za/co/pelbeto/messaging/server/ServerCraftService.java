/*
 * Reads and writes the COM port connection records of grader servers through services taken from
 * the Guice context. findConnection finds the serial port resource item whose ComPortNumber
 * classification equals the port, then keeps it only if its ComPortDeviceType classification names
 * the requested type. A missing item, a missing classification and a different type all end in a
 * NoSuchElementException. createConnection stamps the type on the given connection and hands it to
 * ICerialMasterService, and createConnectionProperties only supplies the given or default
 * properties.
 */
package za.co.pelbeto.messaging.server;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.server.services.IServerCraftService;

import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortDeviceType;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortNumber;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialResourceItemTypes.SerialConnectionPort;

/**
 * Keeps the connection records of the grader servers through the serial framework's service.
 */
@Singleton
public class ServerCraftService implements IServerCraftService<ServerCraftService>
{
    @Override
    public Uni<ComPortConnection<?>> findConnection(Mutiny.Session session, ComPortType type, Integer comPort, ISystems<?, ?> system, UUID... identityToken)
    {
        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
        // The port number is matched as text, so port 3 is looked up as "3". Any null along the
        // chain, from a missing item or a rejected type, becomes the single failure at the end,
        // for example "No <type> connection recorded on COM3".
        return resourceItemService.findByClassification(session, SerialConnectionPort.toString(), ComPortNumber.toString(), String.valueOf(comPort), system, identityToken)
                                  .chain(item -> item == null ? Uni.createFrom().<ComPortConnection<?>>nullItem()
                                                              : item.findClassification(session, ComPortDeviceType, system, identityToken)
                                                                    .map(recorded -> recordedAs(item.getId(), recorded == null ? null : recorded.getValue(), type, comPort)))
                                  .onItem()
                                  .ifNull()
                                  .failWith(() -> new NoSuchElementException("No " + type + " connection recorded on COM" + comPort));
    }

    /**
     * The connection of a record of this type; null for a record of another.
     */
    private static ComPortConnection<?> recordedAs(UUID id, String recordedType, ComPortType type, Integer comPort)
    {
        // Compares with the enum constant's name, so the recorded value must be that exact name; a
        // missing value (null) never matches.
        if (!type.name().equals(recordedType))
        {
            return null;
        }
        // Only the record id, port and type are filled on the new connection.
        ComPortConnection<?> connection = new ComPortConnection<>().setId(id);
        connection.setComPort(comPort)
                  .setComPortType(type);
        return connection;
    }

    @Override
    public Uni<ComPortConnection<?>> createConnection(Mutiny.Session session, ComPortType type, Integer comPort, ComPortConnection<?> connection, ISystems<?, ?> system,
                                                      UUID... identityToken)
    {
        // Mutates the caller's object: the type argument replaces any type the connection already
        // held.
        connection.setComPortType(type);
        return IGuiceContext.get(ICerialMasterService.class)
                            .addOrUpdateConnection(session, connection, system, identityToken);
    }

    @Override
    public Uni<UWEGraderConnectionProperties<?>> createConnectionProperties(Mutiny.Session session, ComPortType type, Integer comPort,
                                                                            UWEGraderConnectionProperties<?> properties, ISystems<?, ?> system, UUID... identityToken)
    {
        // Nothing is read or stored; the Uni emits at once, with a new default instance when none
        // is given.
        return Uni.createFrom()
                  .item(properties != null ? properties : new UWEGraderConnectionProperties<>());
    }
}
