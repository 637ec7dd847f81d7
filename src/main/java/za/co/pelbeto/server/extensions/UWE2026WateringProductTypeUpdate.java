/*
 * Registers one product type named "WateringSystem", described as "Defines a watering system
 * product type", for the "GraderSystem" system. update looks up the system and then its identity
 * token under the same literal name, pairs them, and calls createProductType once. A failure is
 * logged in createProductType and again in update, and the returned Uni still fails.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;

@SortedUpdate(sortOrder = 877, taskCount = 1, force = false)
@Log4j2
public class UWE2026WateringProductTypeUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Guice-injected product service; its createProductType call is the only write in this class.
     */
    @Inject
    private IProductService<?> productService;

    /**
     * Returns true once the product type call succeeds. The final onFailure().invoke logs the
     * message and stack trace but does not recover, so the caller still sees the failure.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE 2026 Watering ProductType Update with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> createProductType(session, pair.getKey(), pair.getValue()))
                .replaceWith(true)
                .onFailure()
                .invoke(err -> log.error("❌ Error installing Watering System product type: {}", err.getMessage(), err));
    }

    private Uni<Void> createProductType(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating WateringSystem product type with session: {}", session.hashCode());
        // onItemOrFailure().invoke leaves both outcomes as they are: err is null on success, so
        // only a failure is logged, and it then passes on to update, where it is logged again.
        return productService.createProductType(session, "WateringSystem", "Defines a watering system product type",
                system, identityToken)
                .onItemOrFailure().invoke((itm, err) -> {
                    if(err != null)
                    {
                        log.error("❌ Error creating WateringSystem product type:", err);
                    }
                })
                .replaceWithVoid();
    }
}
