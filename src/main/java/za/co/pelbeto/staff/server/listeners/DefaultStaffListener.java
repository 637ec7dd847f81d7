/*
 * Abstract base for listeners that handle a UWEServerMessage inside a reactive Hibernate session.
 * Subclasses implement consume and receive the packing session, timesheet, enterprise and farm
 * services by injection. The farm helper chains three lookups in order, all on the caller's
 * session: the enterprise named by BootConfigServer.applicationName, then the "GraderSystem"
 * system and its token for that enterprise, then the farm by the message's farm id using that
 * system and token.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * The base of the staff listeners: the services they share, and the farm that a message names.
 */
public abstract class DefaultStaffListener implements IUWESystem {

    /**
     * Field injection: these are set only after construction, so a constructor or field
     * initializer would still see them as null.
     */
    @Inject
    protected IPackingSessionService<?> packingSessionService;
    @Inject
    protected IStaffTimesheetService<?> staffTimesheetService;
    @Inject
    protected IEnterpriseService<?> enterpriseService;
    @Inject
    protected IFarmService<?> farmService;

    /**
     * Does the listener's work for the message within the given session.
     */
    public abstract Uni<Void> consume(Mutiny.Session session, UWEServerMessage message);

    /**
     * The message's farm, read as the GraderSystem system of the application's enterprise; a null
     * item when the message names no farm.
     */
    protected Uni<Farm<?>> getFarmWithEnterpriseChain(Mutiny.Session session, UWEServerMessage message) {
        // Each step starts only after the previous Uni emits, because the system and token calls
        // need the enterprise and the farm call needs both. A failure at any step fails the
        // returned Uni and skips the later steps.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, message.getFarmId(), system, token))));
    }
}
