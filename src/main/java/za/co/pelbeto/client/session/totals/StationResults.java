/*
 * Extends SessionTotals with the id and number of a station, set through chained setters that
 * return J.
 */
package za.co.pelbeto.client.session.totals;

import java.util.UUID;

/**
 * Session totals of one station, with the station they belong to.
 */
@Deprecated
public class StationResults<J extends StationResults<J>>
        extends SessionTotals<J>
{
    private static final long serialVersionUID = 1L;

    private UUID stationId;
    private Integer stationNumber;

    public UUID getStationId()
    {
        return stationId;
    }

    public J setStationId(UUID stationId)
    {
        this.stationId = stationId;
        // This unchecked cast is correct only while J is the runtime class, so chained calls keep
        // the subclass type.
        return (J) this;
    }

    public Integer getStationNumber()
    {
        return stationNumber;
    }

    public J setStationNumber(Integer stationNumber)
    {
        this.stationNumber = stationNumber;
        return (J) this;
    }
}
