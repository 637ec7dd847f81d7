/*
 * Defines the grader system, the master system that every installer in this package looks up by
 * the name GraderSystem. registerSystem creates the system record for the enterprise. Once that
 * succeeds, it fetches the system and registers it as a new system, logging and passing on any
 * failure. The class supplies no defaults and no post-startup work, and it reports a sort order of
 * 100 and zero tasks.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.administration.MasterDefaultSystem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IMasterSystem;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Registers the grader system with the enterprise: the system that every farm, packing session
 * and grader call of the server, and every installer, works in. Its reference data comes from the
 * installers (GraderMasterInstall and the updates after it).
 */
@Log4j2
public class GraderSystem extends MasterDefaultSystem<GraderSystem>
        implements IMasterSystem<GraderSystem>
{
    /**
     * The installers use the literal "GraderSystem" instead of this constant, so the two strings
     * have to stay equal for their lookups to find the system.
     */
    public static final String GraderSystemName = "GraderSystem";

    @Inject
    private ISystemsService<?> systemsService;

    @Override
    public Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("🚀 Registering GraderSystem System for enterprise: '{}'", enterprise.getName());
        // call() runs the lookup and registration only after create succeeds, and keeps create's
        // result as the returned system. An empty UUID array fills the trailing UUID parameter.
        return systemsService.create(session, enterprise, getSystemName(), getSystemDescription(), new UUID[] {})
                             .call(() -> getSystem(session, enterprise)
                                     .chain(sys -> systemsService.registerNewSystem(session, enterprise, sys))
                                     .replaceWithVoid())
                             .onFailure()
                             .invoke(error -> log.error("❌ Failed to create/register GraderSystem System: {}", error.getMessage(), error));
    }

    /**
     * Completes at once without creating anything.
     */
    @Override
    public Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        return Uni.createFrom()
                  .voidItem();
    }

    @Override
    public Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        return Uni.createFrom()
                  .voidItem();
    }

    @Override
    public int totalTasks()
    {
        // Reports no tasks of its own.
        return 0;
    }

    @Override
    public Integer sortOrder()
    {
        return 100;
    }

    @Override
    public String getSystemName()
    {
        return GraderSystemName;
    }

    @Override
    public String getSystemDescription()
    {
        return "This system holds the farms, packing sheds, graders and packing sessions";
    }
}
