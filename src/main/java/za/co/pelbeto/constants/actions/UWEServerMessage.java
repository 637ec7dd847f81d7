/*
 * Carries one server message: farm, packing shed and packing session ids, a socket id, group
 * routing flags, a success flag, a free-form data map and a touchedBy trace of the code that
 * created or handled it. The constructor adds the caller's stack frame to touchedBy. The farm,
 * shed and session getters fill an unset id from the IUWESystem default the first time they are
 * read. toString serialises the message with the object mapper from the Guice context, and copy
 * builds a new message by reading that JSON back.
 */
package za.co.pelbeto.constants.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.pelbeto.config.IUWESystem;

/**
 * Jackson reads and writes fields directly, never getters or setters, so an id that has not yet
 * been read through its getter is written as null, since nulls are always included, and unknown
 * JSON properties are dropped on read.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE
)
@SuppressWarnings("unused")
public class UWEServerMessage implements IUWESystem {
    /**
     * Adds at most one caller signature to touchedBy, in the form class#method:line. getTouchedBy
     * is called first so the list exists even if the stack scan fails.
     */
    public UWEServerMessage() {
        try {
            var tb = getTouchedBy();
            var thisClass = UWEServerMessage.class.getName();
            // Prefer the nearest calling frame that originates from within the application (UWE code),
            // scanning from innermost to outermost.
            var stack = Thread.currentThread().getStackTrace();
            // The first pass walks from the innermost frame outward, skips this class and Thread
            // (getStackTrace puts its own frame at the top), and stops at the first class whose
            // name starts with "za.co.uwe".
            String preferred = null;
            for (var el : stack) {
                String cn = el.getClassName();
                if (cn.equals(thisClass) || cn.equals(Thread.class.getName())) {
                    continue;
                }
                if (cn.startsWith("za.co.uwe")) {
                    preferred = cn + "#" + el.getMethodName() + ":" + el.getLineNumber();
                    break;
                }
            }
            // Returning here keeps the fallback pass from adding a second entry.
            if (preferred != null) {
                tb.add(preferred);
                return;
            }
            // Fallback: pick the nearest non-JDK, non-Thread frame if no UWE frame found.
            for (var el : stack) {
                String cn = el.getClassName();
                if (cn.equals(thisClass) || cn.equals(Thread.class.getName())) {
                    continue;
                }
                if (cn.startsWith("java.") || cn.startsWith("jdk.") || cn.startsWith("sun.")) {
                    continue;
                }
                String sig = cn + "#" + el.getMethodName() + ":" + el.getLineNumber();
                tb.add(sig);
                break;
            }
        } catch (Throwable ignore) {
            // Never fail due to tracing metadata
        }
    }

    private UUID farmId;

    public UUID getFarmId() {
        // The default is stored in the field, so later reads and serialisation see it. Setting
        // null brings the fallback back on the next read.
        if (farmId == null) {
            this.farmId = getSystemFarmId();
        }
        return farmId;
    }

    public UWEServerMessage setFarmId(UUID farmId) {
        this.farmId = farmId;
        return this;
    }

    private String farmName;

    public String getFarmName() {
        return farmName;
    }

    public UWEServerMessage setFarmName(String farmName) {
        this.farmName = farmName;
        return this;
    }

    private UUID packshedId;

    public UUID getPackshedId() {
        if (packshedId == null) {
            this.packshedId = getSystemPackingShedId();
        }
        return packshedId;
    }

    public UWEServerMessage setPackshedId(UUID packshedId) {
        this.packshedId = packshedId;
        return this;
    }

    private UUID packingSessionId;

    public UUID getPackingSessionId() {
        if (packingSessionId == null) {
            this.packingSessionId = getSystemPackingSessionId();
        }
        return packingSessionId;
    }

    public UWEServerMessage setPackingSessionId(UUID packingSessionId) {
        this.packingSessionId = packingSessionId;
        return this;
    }

    private UUID localStorageKey;

    public UUID getLocalStorageKey() {
        return localStorageKey;
    }

    public UWEServerMessage setLocalStorageKey(UUID localStorageKey) {
        this.localStorageKey = localStorageKey;
        return this;
    }

    private Map<String, Object> data;

    public Map<String, Object> getData() {
        // The map is created on first access, so addData and addDataIfAbsent never see a null map
        // unless setData(null) was called afterwards.
        if (data == null) {
            data = Collections.synchronizedMap(new HashMap<>());
        }
        return data;
    }

    public UWEServerMessage setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    private String socketId;

    public String getSocketId() {
        return socketId;
    }

    public UWEServerMessage setSocketId(String socketId) {
        this.socketId = socketId;
        return this;
    }

    private Integer staffNumber;

    private boolean sendToGroup;

    public boolean isSendToGroup() {

        return sendToGroup;
    }

    public UWEServerMessage setSendToGroup(boolean sendToGroup) {

        this.sendToGroup = sendToGroup;
        return this;
    }

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public UWEServerMessage setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    private String          groupName;

    public String getGroupName() {
        return groupName;
    }

    public UWEServerMessage setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    /**
     * Replaces any value already under the key. addDataIfAbsent leaves an existing value in place.
     */
    public UWEServerMessage addData(String key, String value) {
        getData().put(key, value);
        return this;
    }

    public UWEServerMessage addDataIfAbsent(String key, String value) {
        getData().putIfAbsent(key, value);
        return this;
    }

    private List<String> touchedBy;

    public List<String> getTouchedBy() {
        if (touchedBy == null) {
            touchedBy = Collections.synchronizedList(new ArrayList<>());
        }
        return touchedBy;
    }

    public UWEServerMessage setTouchedBy(List<String> touchedBy) {
        this.touchedBy = touchedBy;
        return this;
    }

    public Integer getStaffNumber() {
        return staffNumber;
    }

    public UWEServerMessage setStaffNumber(Integer staffNumber) {
        this.staffNumber = staffNumber;
        return this;
    }

    @Override
    public String toString() {
        try {
            // This needs a Guice context that can supply the default mapper. A serialisation
            // failure is rethrown unchecked, so a failure in toString breaks logging or string
            // concatenation too.
            return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public UWEServerMessage copy() {
        // The constructor adds this call site to touchedBy before the JSON fields are read into
        // the new object. Values in data come back as the types JSON produces, such as maps,
        // lists, strings and numbers, not the original objects.
        var message = new UWEServerMessage();
        try {
            IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .readerForUpdating(message)
                    .readValue(toString());
            return message;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

    }
}
