/*
 * Groups, in one serializable mutable object, the farm, packing shed, target session, session
 * line, station template, system and identity tokens that cloning a session station needs.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import java.io.Serializable;
import java.util.UUID;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

/**
 * Mutable payload object that groups the related references needed while
 * cloning a session station.
 */
public class CloneSessionStationPayload implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Package-private fields with no accessors; serializing succeeds only if every non-null
     * referenced object is itself serializable.
     */
    String farmName;
    Farm<?> farm;
    String packShedName;
    PackingShed<?> packingShed;
    PackingSession<?> targetSession;
    SessionLine sessionLine;
    Station<?> stationTemplate;
    ISystems<?, ?> system;
    UUID[] identityToken;
}
