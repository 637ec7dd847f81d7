/*
 * Declares asynchronous operations that add a measurement unit to a station and create or update a
 * line in a packing session, each returning a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

public interface ISessionLineService<J extends ISessionLineService<J>>
{

    Uni<Station<?>> addMeasurementUnitToStation(Farm<?> farm, PackingSession<?> packingSession, Station<?> station, PackingMeasurementUnit measurementUnit, ISystems<?, ?> system, UUID... identityToken);

    /**
     * None of these methods takes a Hibernate Reactive Session, unlike most services here.
     * createSessionLine and updateSessionLine share one argument list and differ only in name.
     */
    Uni<SessionLine> createSessionLine(String farmName, Farm<?> farm, String packshedName, PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line, ISystems<?, ?> system, UUID... identityToken);

    Uni<SessionLine> updateSessionLine(String farmName, Farm<?> farm, String packshedName, PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line, ISystems<?, ?> system, UUID... identityToken);
}
