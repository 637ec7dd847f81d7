/*
 * Installs the packing session schema on the grader system, as a system update at sortOrder 200.
 * It walks PackingSessionClassifications once and handles each constant by its data concept.
 * ArrangementXClassification constants become classifications, and ArrangementXResourceItem
 * constants become resource item types unless their names contain Barcode. Constants with any
 * other concept get no step. Three more resource item types follow the loop. Every step runs after
 * the previous one on a single chain, so the first error fails the whole update.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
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
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.ArrangementXClassification;
import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.ArrangementXResourceItem;

/**
 * The packing sessions of the grader system: the classifications of a session, its lines and
 * stations (under PackingSessionClassifications), and the resource item types that hold their
 * results and state, but for the barcode results (BarcodesModuleUpdateInstall). The measurement unit
 * classifications are left to the events that write them, which name them by their names.
 */
@SortedUpdate(sortOrder = 200, taskCount = 94, force = false)
@Log4j2
public class UWE2023Update implements ISystemUpdate, IUWESystem
{
    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting UWE2023Update with session: {}", session.hashCode());
        // Uses the same literal system name lookup as the other installers. The update yields true
        // only when every create step succeeds.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    logProgress("Grader System", "Installing the packing session classifications and result types...");
                    return create(session, pair.getKey(), pair.getValue());
                })
                .replaceWith(true)
                .onFailure().invoke(error -> log.error("❌ UWE2023Update failed: {}", error.getMessage(), error));
    }

    private Uni<Void> create(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        // Starting from an empty void item lets every step, including the first, be appended in
        // the same way.
        Uni<Void> chain = Uni.createFrom().voidItem();
        for (PackingSessionClassifications classification : PackingSessionClassifications.values())
        {
            if (classification.concept() == ArrangementXClassification)
            {
                // The PackingSessionClassifications constant is created with a null parent, and
                // every other classification is created under it, in enum order.
                chain = chain.chain(() -> classificationService.create(session, classification, system,
                        classification == PackingSessionClassifications.PackingSessionClassifications ? null : PackingSessionClassifications.PackingSessionClassifications,
                        identityToken)).replaceWithVoid();
            }
            else if (classification.concept() == ArrangementXResourceItem && !classification.name().contains("Barcode"))
            {
                // Names containing Barcode are left to BarcodesModuleUpdateInstall at sortOrder
                // 300. This test uses contains, while that class selects by the BarcodeResults
                // suffix.
                chain = chain.chain(() -> resourceItemService.createType(session, classification.name(), classification.classificationDescription(), system, identityToken));
            }
        }
        // MeasurementUnit's name is reused as a type name, and the other two types exist only as
        // literals here. Each name doubles as its description; for example, the type SeasonData is
        // described as SeasonData.
        for (String type : new String[]{PackingSessionClassifications.MeasurementUnit.name(), "SeasonData", "SessionReportData"})
        {
            chain = chain.chain(() -> resourceItemService.createType(session, type, type, system, identityToken));
        }
        return chain;
    }
}
