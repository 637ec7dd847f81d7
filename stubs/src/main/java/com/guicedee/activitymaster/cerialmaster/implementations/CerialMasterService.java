/*
 * Stand-in for the serial framework (not served by any registry here): keeps the connection records
 * through the data-model framework's resource items (see ICerialMasterService).
 */
package com.guicedee.activitymaster.cerialmaster.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortDeviceType;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortNumber;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialResourceItemTypes.SerialConnectionPort;

@Singleton
public class CerialMasterService implements ICerialMasterService<CerialMasterService>
{
	@Override
	public Uni<ComPortConnection<?>> addOrUpdateConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken)
	{
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		String comPort = String.valueOf(connection.getComPort());
		return resourceItemService.findByClassification(session, SerialConnectionPort.toString(), ComPortNumber.toString(), comPort, system, identityToken)
		                          .chain(found -> found != null ? Uni.createFrom().item(found)
		                                                        : resourceItemService.create(session, SerialConnectionPort.toString(),
		                                                                                     connection.getId() != null ? connection.getId() : UUID.randomUUID(),
		                                                                                     "COM" + comPort, system, identityToken)
		                                                                             .call(item -> item.addOrUpdateClassification(session, ComPortNumber, comPort, system, identityToken)))
		                          .call(item -> connection.getComPortType() == null ? Uni.createFrom().voidItem()
		                                                                            : item.addOrUpdateClassification(session, ComPortDeviceType, connection.getComPortType().name(), system, identityToken))
		                          .map(item -> connection.setId(item.getId()));
	}

	/**
	 * Reads need no system: records are found by their classifications alone.
	 */
	@Override
	public Uni<ComPortConnection<?>> getScannerPortConnection(Mutiny.Session session, Integer comPort, IEnterprise<?, ?> enterprise)
	{
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		return resourceItemService.findByClassification(session, SerialConnectionPort.toString(), ComPortNumber.toString(), String.valueOf(comPort), null)
		                          .chain(item -> item == null ? Uni.createFrom().nullItem() : item.findClassification(session, ComPortDeviceType, null).map(type -> {
			                          if (type == null || !ComPortType.Scanner.name().equals(type.getValue()))
			                          {
				                          return null;
			                          }
			                          ComPortConnection<?> connection = new ComPortConnection<>().setId(item.getId());
			                          connection.setComPort(comPort)
			                                    .setComPortType(ComPortType.Scanner);
			                          return connection;
		                          }));
	}
}
