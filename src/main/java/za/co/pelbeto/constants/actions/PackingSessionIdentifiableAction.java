/*
 * Base for packing-session actions: it stores a SessionAction and a property map, offers empty
 * perform and performAfter hooks that may throw, and names the queue used for session updates.
 * Jackson serializes the private fields directly, omits null or empty values and ignores unknown
 * keys and "inspection".
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.IQueueName;
import za.co.pelbeto.constants.QueueName;
import za.co.pelbeto.constants.actions.interfaces.IdentifiableAction;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingSessionIdentifiableAction<J extends PackingSessionIdentifiableAction<J>> extends IdentifiableAction<J> {

    private SessionAction sessionAction;
    private Map<String, Object> properties = new HashMap<>();

    protected PackingSessionIdentifiableAction() {
    }

    // Unlike the sibling action bases, this constructor stores the message through the inherited
    // setServerMessage instead of a superclass constructor.
    public PackingSessionIdentifiableAction(UWEServerMessage uweServerMessage) {
        setServerMessage(uweServerMessage);
    }

    // Builds a fresh QueueName on each call, always named SessionUpdate, for every subclass that
    // does not override it.
    public IQueueName<?> getSessionUpdateQueueName() {
        return new QueueName("SessionUpdate");
    }

    public SessionAction getSessionAction() {
        return sessionAction;
    }

    // Returns J, so chains keep the subclass type.
    public J setSessionAction(SessionAction sessionAction) {
        this.sessionAction = sessionAction;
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

    // Null means the key is absent or maps to null.
    protected Object getProperty(String key) {
        return properties.get(key);
    }

    //Must be implmented to handle the actions
    public void perform(Mutiny.Session session) throws Exception {

    }

    public void performAfter(Mutiny.Session session) throws Exception {

    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public PackingSessionIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

}
