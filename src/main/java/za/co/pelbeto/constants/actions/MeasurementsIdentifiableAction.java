/*
 * Base for measurement actions on a station: it records which MeasurementAction applies, the
 * station number and a property map, and exposes a blocking perform hook with an empty default.
 * Jackson maps the private fields directly, omits null or empty values and ignores unknown keys
 * and "inspection".
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.interfaces.IdentifiableAction;
import za.co.pelbeto.constants.enumerations.MeasurementAction;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MeasurementsIdentifiableAction<J extends MeasurementsIdentifiableAction<J>> extends IdentifiableAction<J> {

    private MeasurementAction measurementAction;
    private Integer stationNumber;
    // Returned live by getProperties, so edits made by callers change this action's state, and
    // serialized only when non-empty.
    private Map<String, Object> properties = new HashMap<>();

    protected MeasurementsIdentifiableAction() {
    }

    // Hands the message to the superclass constructor; this class keeps no reference of its own to
    // it.
    public MeasurementsIdentifiableAction(UWEServerMessage uweServerMessage) {
        super(uweServerMessage);
    }

    public MeasurementAction getMeasurementAction() {
        return measurementAction;
    }

    // Returns the base type, not J, so chains after this call lose subclass methods;
    // setStationNumber behaves the same.
    public MeasurementsIdentifiableAction<J> setMeasurementAction(MeasurementAction measurementAction) {
        this.measurementAction = measurementAction;
        return this;
    }

    public J addProperty(String key, Object value) {
        properties.put(key, value);
        return (J)this;
    }

    public J removeProperty(String key) {
        properties.remove(key);
        return (J)this;
    }

    // Yields null for missing keys and for keys mapped to null alike.
    protected Object getProperty(String key) {
        return properties.get(key);
    }

    //Must be implmented to handle the actions
    public void perform(Mutiny.Session session) throws Exception {

    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public MeasurementsIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public Integer getStationNumber() {
        return stationNumber;
    }

    public MeasurementsIdentifiableAction<J> setStationNumber(Integer stationNumber) {
        this.stationNumber = stationNumber;
        return this;
    }
}
