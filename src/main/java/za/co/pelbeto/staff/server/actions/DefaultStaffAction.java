/*
 * Holds the services and the staff member number that each staff action needs, which the injector
 * supplies. Subclasses implement performReactive on the given Mutiny session and read their input
 * from the server message, fetched through ensureServerMessage. The self-typed J lets the setter
 * chain return the subclass type.
 */
package za.co.pelbeto.staff.server.actions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * The base of the staff actions that the "StaffUpdate" listener runs: each is made by the injector,
 * given the published action's fields, and run through performReactive.
 */
public abstract class DefaultStaffAction<J extends DefaultStaffAction<J>> extends StaffIdentifiableAction<J> {

    /**
     * Transient keeps the injected services out of Java serialisation of the action; they are
     * filled by the injector, not by the message fields.
     */
    @Inject
    protected transient IEnterpriseService<?> enterpriseService;
    @Inject
    protected transient IFarmService<?> farmService;
    @Inject
    protected transient IStaffService<?> staffService;
    @Inject
    protected transient IPackingSessionService<?> packingSessionService;
    @Inject
    protected transient IStaffTimesheetService<?> timesheetService;

    /**
     * Set through the setter from the published action's fields.
     */
    private Integer staffMemberNumber;

    public DefaultStaffAction() {
    }

    public DefaultStaffAction(UWEServerMessage serverMessage) {
        super(serverMessage);
    }

    /**
     * Runs the action; the result completes once its remote writes and messages are done.
     */
    public abstract Uni<Void> performReactive(Mutiny.Session session);

    /**
     * The action's own server message; the given one (or an empty one) becomes it when none is set.
     */
    protected UWEServerMessage ensureServerMessage(UWEServerMessage serverMessage) {
        // Subclasses call this with null, so an action received without a message works on a new
        // empty one rather than null.
        if (getServerMessage() == null) {
            setServerMessage(serverMessage == null ? new UWEServerMessage() : serverMessage);
        }
        return getServerMessage();
    }

    public Integer getStaffMemberNumber() {
        return staffMemberNumber;
    }

    public J setStaffMemberNumber(Integer staffMemberNumber) {
        this.staffMemberNumber = staffMemberNumber;
        // Unchecked cast to the subclass type given as J, for fluent chaining.
        return (J) this;
    }
}
