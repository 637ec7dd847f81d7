/*
 * Base for station actions, carrying a station number and a property map and exposing an empty,
 * blocking perform hook for subclasses. Jackson maps the private fields directly, leaves out null
 * or empty values and ignores unknown keys and "inspection".
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.interfaces.IdentifiableAction;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class StationIdentifiableAction <J extends StationIdentifiableAction<J>> extends IdentifiableAction<J> {

    private Integer stationNumber;
    // The map is handed out live by getProperties and replaced, not merged, by setProperties.
    private Map<String, Object> properties  = new HashMap<>();

    protected StationIdentifiableAction() {
    }

    public StationIdentifiableAction(UWEServerMessage uweServerMessage) {
        super(uweServerMessage);
    }

    // HashMap permits null keys and values, and putting an existing key overwrites its value.
    public J addProperty(String key, Object value) {
        properties.put(key, value);
        return (J)this;
    }

    public J removeProperty(String key) {
        properties.remove(key);
        return (J)this;
    }

    protected Object getProperty(String key) {
        return properties.get(key);
    }

    //Must be implmented to handle the actions
    public void perform(Mutiny.Session session) throws Exception {

    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public StationIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    // Null when never set, and then left out of the JSON.
    public Integer getStationNumber() {
        return stationNumber;
    }

    // Returns the base type rather than J, as setProperties also does.
    public StationIdentifiableAction<J> setStationNumber(Integer stationNumber) {
        this.stationNumber = stationNumber;
        return this;
    }
}
