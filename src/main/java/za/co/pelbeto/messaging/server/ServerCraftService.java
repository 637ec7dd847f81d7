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
        return IGuiceContext.get(IResourceItemService.class)
                            .findByClassification(session, SerialConnectionPort.toString(), ComPortNumber.toString(), String.valueOf(comPort), system, identityToken)
                            .chain(item -> item == null ? Uni.createFrom().nullItem() : item.findClassification(session, ComPortDeviceType, system, identityToken)
                                                                                               .map(recordedType -> {
                                                                                                   if (recordedType == null || !type.name().equals(recordedType.getValue()))
                                                                                                   {
                                                                                                       return null;
                                                                                                   }
                                                                                                   ComPortConnection<?> connection = new ComPortConnection<>().setId(item.getId());
                                                                                                   connection.setComPort(comPort)
                                                                                                             .setComPortType(type);
                                                                                                   return connection;
                                                                                               }))
                            .onItem()
                            .ifNull()
                            .failWith(() -> new NoSuchElementException("No " + type + " connection recorded on COM" + comPort));
    }

    @Override
    public Uni<ComPortConnection<?>> createConnection(Mutiny.Session session, ComPortType type, Integer comPort, ComPortConnection<?> connection, ISystems<?, ?> system,
                                                      UUID... identityToken)
    {
        connection.setComPortType(type);
        return IGuiceContext.get(ICerialMasterService.class)
                            .addOrUpdateConnection(session, connection, system, identityToken);
    }

    @Override
    public Uni<UWEGraderConnectionProperties<?>> createConnectionProperties(Mutiny.Session session, ComPortType type, Integer comPort,
                                                                            UWEGraderConnectionProperties<?> properties, ISystems<?, ?> system, UUID... identityToken)
    {
        return Uni.createFrom()
                  .item(properties != null ? properties : new UWEGraderConnectionProperties<>());
    }
}
