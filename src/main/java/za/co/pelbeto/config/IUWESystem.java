/*
 * Keeps process-wide state in static concurrent maps declared on the interface, so every
 * implementer and the static helpers read and write the same values. Farm, packing shed and
 * packing session ids and a starting flag each sit under one fixed string key, while per-station
 * arrays and lockout counts are keyed by station number. Station getters create and store zero
 * defaults on first read, and reset methods clear the maps so the next read recreates them.
 * Serialization helpers fetch the default Jackson ObjectMapper from the Guice context and rethrow
 * failures unchecked.
 */
package za.co.pelbeto.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public interface IUWESystem {

    /**
     * Interface fields are implicitly public static final, so each map is a single instance shared
     * by all implementers; ConcurrentHashMap rejects null values, so passing a null id to a setter
     * throws NullPointerException.
     */
    Map<String, Object> SYSTEM_FARM_ID_MAP = new ConcurrentHashMap<>();
    Map<String, Object> STARTING_MAP = new ConcurrentHashMap<>();
    Map<String, Object> SYSTEM_PACKING_SHED_ID_MAP = new ConcurrentHashMap<>();
    Map<String, Object> SYSTEM_PACKING_SESSION_ID_MAP = new ConcurrentHashMap<>();
    /**
     * Keyed by station number; arrays are stored and returned as given, so a caller writing into a
     * returned array changes the shared state.
     */
    Map<Integer, Integer[]> STATION_UUIDS_MAP = new ConcurrentHashMap<>();
    Map<Integer,Integer[]> STATION_INDEX_RUNNING_COUNT_MAP = new ConcurrentHashMap<>();
    Map<Integer, Integer> STATION_RUNNING_LOCKOUTS_MAP = new ConcurrentHashMap<>();
    Map<Integer,Double[]> STATION_INDEX_RUNNING_TOTAL_MAP = new ConcurrentHashMap<>();

    /**
     * Returns the current season.
     *
     * @return the current season
     */
    default int getCurrentSeason(){
        return 2026; //TODO add the logic to do this
    }
    default UUID getSystemFarmId() {
        // Returns null until setSystemFarmId has stored an id.
        return (UUID) SYSTEM_FARM_ID_MAP.get("farmId");
    }
    /**
     * Reads the same shared map as the default method, for callers without an instance.
     */
    static UUID getSystemFarmIdStatic() {
        return (UUID) SYSTEM_FARM_ID_MAP.get("farmId");
    }

    default boolean startingUp() {
        Object value = STARTING_MAP.get("starting");
        // With nothing recorded, startup is assumed to be in progress.
        if (value == null) {
            return true;
        }
        // The stored Boolean is read back through toString, so true gives "true" and parses to
        // true.
        return Boolean.parseBoolean(value.toString());
    }

    default void setStartingUp(boolean value) {
        STARTING_MAP.put("starting", value);
    }

    default void setSystemFarmId(UUID farmId) {
        SYSTEM_FARM_ID_MAP.put("farmId", farmId);
    }

    default UUID getSystemPackingShedId() {
        return (UUID) SYSTEM_PACKING_SHED_ID_MAP.get("packingShedId");
    }
    static UUID getSystemPackingShedIdStatic() {
        return (UUID) SYSTEM_PACKING_SHED_ID_MAP.get("packingShedId");
    }
    default void setSystemPackingShedId(UUID packingShedId) {
        SYSTEM_PACKING_SHED_ID_MAP.put("packingShedId", packingShedId);
    }

    default UUID getSystemPackingSessionId() {
        return (UUID) SYSTEM_PACKING_SESSION_ID_MAP.get("packingSessionId");
    }
    static UUID getSystemPackingSessionIdStatic() {
        return (UUID) SYSTEM_PACKING_SESSION_ID_MAP.get("packingSessionId");
    }
    default void setSystemPackingSessionId(UUID packingSessionId) {
        SYSTEM_PACKING_SESSION_ID_MAP.put("packingSessionId", packingSessionId);
    }

    default Integer[] getStationUUIDS(Integer stationNumber) {
        return STATION_UUIDS_MAP.get(stationNumber);
    }

    default void setStationUUIDS(int stationNumber, Integer[] uuids) {
        STATION_UUIDS_MAP.put(stationNumber, uuids);
    }

    default Integer[] getStationIndexRunningCounts(Integer stationNumber) {
        Integer[] i = STATION_INDEX_RUNNING_COUNT_MAP.get(stationNumber);
        if(i == null){
            // Six zeroed slots, stored before returning: getStationIndexRunningCounts(3) on an
            // empty map stores [0,0,0,0,0,0] for station 3, and later reads return that same
            // array.
            Integer[] def = new Integer[]{0,0,0,0,0,0};
            setStationIndexRunningCounts(stationNumber,def);
            return def;
        }
        return i;
    }
    default void setStationIndexRunningCounts(int stationNumber, Integer[] counts) {
        STATION_INDEX_RUNNING_COUNT_MAP.put(stationNumber, counts);
    }
    /**
     * The next read for any station recreates fresh zeros; arrays already handed out are no longer
     * held by the map.
     */
    default void resetStationRunningCounts(){
        STATION_INDEX_RUNNING_COUNT_MAP.clear();
    }

    default Integer getStationRunningLockouts(Integer stationNumber) {
        Integer i = STATION_RUNNING_LOCKOUTS_MAP.get(stationNumber);
        if(i == null){
            // Integer is immutable, so unlike the arrays a changed count must be written back
            // through setStationRunningLockouts.
            int def = 0;
            setStationRunningLockouts(stationNumber,def);
            return def;
        }
        return i;
    }
    default void setStationRunningLockouts(int stationNumber, Integer counts) {
        STATION_RUNNING_LOCKOUTS_MAP.put(stationNumber, counts);
    }
    default void resetStationRunningLockouts(){
        STATION_RUNNING_LOCKOUTS_MAP.clear();
    }

    default void resetStationRunningTotals(){
        STATION_INDEX_RUNNING_TOTAL_MAP.clear();
    }

    default Double[] getStationIndexRunningTotals(Integer stationNumber) {
        Double[] i = STATION_INDEX_RUNNING_TOTAL_MAP.get(stationNumber);
        if(i == null){
            // Same lazy default as the counts, with six 0.0 totals.
            Double[] def = new Double[]{0.0,0.0,0.0,0.0,0.0,0.0};
            setStationIndexRunningTotals(stationNumber,def);
            return def;
        }
        return i;
    }
    default void setStationIndexRunningTotals(int stationNumber, Double[] counts) {
        STATION_INDEX_RUNNING_TOTAL_MAP.put(stationNumber, counts);
    }
    default String writeValueAsString(Object value)
    {
        try
        {
            // The mapper is looked up on each call; a JsonProcessingException is printed to
            // stderr, then wrapped in RuntimeException so callers need no checked handling.
            return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(value);
        } catch (JsonProcessingException e)
        {
            System.err.println("Unable to value as string in listener: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    default byte[] writeValueAsBytes(Object value)
    {
        try
        {
            return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(value);
        } catch (JsonProcessingException e)
        {
            System.err.println("Unable to value as string in listener: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    /**
     * Static twin of writeValueAsString with identical lookup and failure behaviour.
     */
    static String writeValueAsStringStatic(Object value)
    {
        try
        {
            return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(value);
        } catch (JsonProcessingException e)
        {
            System.err.println("Unable to value as string in listener: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }


}
