/*
 * Base for barcode-batch actions: it carries which batch action to run, the pack instruction file
 * number and id, the batch id and a free-form property map, and leaves perform and performAfter
 * empty for subclasses to fill in. Jackson reads and writes the private fields directly, ignoring
 * getters and setters, drops null or empty values on output and skips unknown input keys plus any
 * "inspection" property. Chaining goes through the self type J, so addProperty and removeProperty
 * return the subclass.
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.interfaces.IdentifiableAction;
import za.co.pelbeto.constants.enumerations.BarcodeBatchAction;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BarcodeIdentifiableAction <J extends BarcodeIdentifiableAction<J>> extends IdentifiableAction<J> {

    private BarcodeBatchAction barcodeBatchAction;
    private Integer packInstructionFileNumber;
    private UUID packInstructionId;
    private UUID barcodeBatchId;
    // Live map shared with callers of getProperties; if setProperties replaces it with null,
    // addProperty and removeProperty then throw NullPointerException.
    private Map<String, Object> properties = new HashMap<>();

    public BarcodeBatchAction getBarcodeBatchAction() {
        return barcodeBatchAction;
    }

    // Returns the base type rather than J, so a chain continuing after this call sees only methods
    // declared here; the other setters below behave the same.
    public BarcodeIdentifiableAction<J> setBarcodeBatchAction(BarcodeBatchAction barcodeBatchAction) {
        this.barcodeBatchAction = barcodeBatchAction;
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

    // Returns null both for an absent key and for a key stored with a null value.
    protected Object getProperty(String key) {
        return properties.get(key);
    }

    //Must be implemented to handle the actions
    public void perform(Mutiny.Session session, UWEServerMessage uweServerMessage) throws Exception {

    }

    // Empty by default, and unlike perform it declares no checked exception, so overrides cannot
    // throw one.
    public void performAfter(Mutiny.Session session) {
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public BarcodeIdentifiableAction<J> setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public Integer getPackInstructionFileNumber() {
        return packInstructionFileNumber;
    }

    public BarcodeIdentifiableAction<J> setPackInstructionFileNumber(Integer packInstructionFileNumber) {
        this.packInstructionFileNumber = packInstructionFileNumber;
        return this;
    }

    public UUID getPackInstructionId() {
        return packInstructionId;
    }

    public BarcodeIdentifiableAction<J> setPackInstructionId(UUID packInstructionId) {
        this.packInstructionId = packInstructionId;
        return this;
    }

    public UUID getBarcodeBatchId() {
        return barcodeBatchId;
    }

    public BarcodeIdentifiableAction<J> setBarcodeBatchId(UUID barcodeBatchId) {
        this.barcodeBatchId = barcodeBatchId;
        return this;
    }
}
