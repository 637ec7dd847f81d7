/*
 * Base for staff actions, holding a StaffAction and a property map, with a perform hook that
 * returns a Mutiny Uni and a synchronous performAfter hook, both empty by default. Jackson
 * accesses the private fields directly, omits null or empty ones and ignores unknown keys and
 * "inspection".
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.smallrye.mutiny.Uni;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.interfaces.IdentifiableAction;
import za.co.pelbeto.constants.enumerations.StaffAction;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class StaffIdentifiableAction <J extends StaffIdentifiableAction<J>> extends IdentifiableAction<J> {

    private StaffAction staffAction;
    private Map<String, Object> properties = new HashMap<>();

    protected StaffIdentifiableAction() {
    }

    public StaffIdentifiableAction(UWEServerMessage uweServerMessage) {
        super(uweServerMessage);
    }

    public StaffAction getStaffAction() {
        return staffAction;
    }

    // Returns the base type rather than J, so a chain after this call sees only methods declared
    // here.
    public StaffIdentifiableAction<J> setStaffAction(StaffAction staffAction) {
        this.staffAction = staffAction;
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

    protected Object getProperty(String key) {
        return properties.get(key);
    }

    //Must be implmented to handle the actions
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage uweServerMessage) throws Exception {
        // The default is a completed Uni with a null item; callers must still handle the declared
        // checked Exception even though this default throws nothing.
        return Uni.createFrom().voidItem();
    }

    // Runs synchronously with no return value, so it cannot be chained onto the Uni returned by
    // perform.
    public void performAfter(Mutiny.Session session) {

    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public StaffIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

}
