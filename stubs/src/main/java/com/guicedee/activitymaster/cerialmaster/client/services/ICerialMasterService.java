/*
 * Stand-in for the serial framework's client (not served by any registry here): the connection
 * records of COM ports, kept in the data-model framework's database as resource items of type
 * SerialConnectionPort classified by ComPortNumber and ComPortDeviceType.
 */
package com.guicedee.activitymaster.cerialmaster.client.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface ICerialMasterService<J extends ICerialMasterService<J>>
{
	/**
	 * Writes the port's record (made when the port has none, its device type set to the
	 * connection's) and gives the connection the record's id.
	 */
	Uni<ComPortConnection<?>> addOrUpdateConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * A connection read from the port's record when that record is a Scanner's; a null item
	 * otherwise.
	 */
	Uni<ComPortConnection<?>> getScannerPortConnection(Mutiny.Session session, Integer comPort, IEnterprise<?, ?> enterprise);
}
