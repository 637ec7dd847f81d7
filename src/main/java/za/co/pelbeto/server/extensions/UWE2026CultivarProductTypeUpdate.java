/*
 * Registers one product type named "Cultivar", described as "Defines a cultivar product type", for
 * the "GraderSystem" system. update looks up the system and its identity token, pairs them, and
 * passes them to createProductType, which calls productService.createProductType once. A failure
 * is logged inside createProductType, logged again in update, and still fails the returned Uni.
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

@SortedUpdate(sortOrder = 876, taskCount = 1, force = false)
@Log4j2
public class UWE2026CultivarProductTypeUpdate implements ISystemUpdate, IUWESystem
{

    /**
     * Guice-injected product service; its createProductType call is the only write this class
     * makes.
     */
    @Inject
    private IProductService<?> productService;

    /**
     * Returns true when the product type call succeeds. The trailing onFailure().invoke only logs,
     * so a failure still reaches the caller.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE 2026 Cultivar ProductType Update with session: {}", session.hashCode());
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> createProductType(session, pair.getKey(), pair.getValue()))
                .replaceWith(true)
                .onFailure()
                .invoke(err -> log.error("❌ Error installing Cultivar product type: {}", err.getMessage(), err))
                ;
    }

    private Uni<Void> createProductType(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating Cultivar product type with session: {}", session.hashCode());
        // onItemOrFailure().invoke sees both outcomes but changes neither. On success err is null
        // and nothing is logged; on failure the error is logged and passed on unchanged to update,
        // which logs it a second time.
        return productService.createProductType(session, "Cultivar", "Defines a cultivar product type",
                        system, identityToken)
                .onItemOrFailure().invoke((itm, err) -> {
                    if(err != null)
                    {
                        log.error("❌ Error creating Cultivar product type:", err);
                    }
                })
                .replaceWithVoid();
    }
}
