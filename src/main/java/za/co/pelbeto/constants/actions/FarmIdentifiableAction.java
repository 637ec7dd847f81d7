/*
 * Base for farm actions, holding the selected FarmAction and a property map, with reactive hooks
 * performReactive and performAfterReactive that subclasses override to work inside a Hibernate
 * Reactive Mutiny session. Field-only Jackson mapping applies: private fields are serialized
 * directly, null or empty ones are omitted, and unknown keys and "inspection" are ignored.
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

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class FarmIdentifiableAction<J extends FarmIdentifiableAction<J>> extends IdentifiableAction<J> {

    private FarmAction farmAction;
    private Map<String, Object> properties = new HashMap<>();

    // Protected no-argument constructor, usable by subclasses and by Jackson, which then sets the
    // fields directly.
    protected FarmIdentifiableAction() {
    }

    public FarmIdentifiableAction(UWEServerMessage uweServerMessage) {
        super(uweServerMessage);
    }

    public FarmAction getFarmAction() {
        return farmAction;
    }

    public J setFarmAction(FarmAction farmAction) {
        this.farmAction = farmAction;
        return (J)this;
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

    // Both hooks default to an already completed Uni with a null item, so a caller chaining them
    // continues at once when a subclass does not override them.
    public Uni<Void> performAfterReactive(Mutiny.Session session) {
        return Uni.createFrom().voidItem();
    }

    //Must be implmented to handle the actions
    public Uni<Void> performReactive(Mutiny.Session session) {
        return Uni.createFrom().voidItem();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public FarmIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

}
