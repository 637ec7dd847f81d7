/*
 * Base class for actions that carry an id, a byte payload, a timestamp and the server message that
 * triggered them. Every setter returns the subclass type, so calls can be chained fluently.
 */
package za.co.pelbeto.constants.actions.interfaces;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * J must be the concrete subclass itself. The setters cast this to J without a check.
 */
public abstract class IdentifiableAction<J extends IdentifiableAction<J>> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private UUID id;

    /**
     * The byte array is serialised as a single JSON string.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private byte[] datafile;

    /**
     * Each new action is stamped with the local date and time at construction.
     */
    private LocalDateTime actionDateTime = LocalDateTime.now();

    protected IdentifiableAction() {
    }

    public IdentifiableAction(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    public UUID getId() {
        return id;
    }

    public J setId(UUID id) {
        this.id = id;
        return (J) this;
    }

    public byte[] getDatafile() {
        return datafile;
    }

    public J setDatafile(byte[] datafile) {
        this.datafile = datafile;
        return (J) this;
    }

    public LocalDateTime getActionDateTime() {
        return actionDateTime;
    }

    public J setActionDateTime(LocalDateTime actionDateTime) {
        this.actionDateTime = actionDateTime;
        return (J) this;
    }
    private UWEServerMessage serverMessage;

    public UWEServerMessage getServerMessage() {
        return serverMessage;
    }

    public J setServerMessage(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
        return (J) this;
    }
}
