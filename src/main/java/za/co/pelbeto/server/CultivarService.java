/*
 * Stores farm cultivars as products whose name, variety, rootstock, active flag and notes live in
 * five cultivar classifications. create gives the cultivar an id and farm id, checks the name
 * against listByFarm ignoring case, creates a product with that id, then writes the
 * classifications; update finds the product by id and rewrites them. Reads go through toCultivar,
 * which copies the same five classifications back into a new Cultivar. Every step is a Mutiny Uni
 * chained on the caller's Hibernate Reactive session, so nothing runs until the returned Uni is
 * subscribed and each database call waits for the one before it.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Cultivar;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.CultivarClassifications;
import za.co.pelbeto.server.services.ICultivarService;

/**
 * Guice creates one shared instance per injector, so the class must hold no per-call state; all
 * inputs arrive as method arguments.
 */
@Singleton
public class CultivarService implements ICultivarService<CultivarService>, IUWESystem {
    private static final Logger log = LogManager.getLogger(CultivarService.class);

    /**
     * Guice sets these private fields after construction, which is why the module opens this
     * package to com.google.guice.
     */
    @Inject
    private IInvolvedPartyService<?> involvedPartyService;
    @Inject
    private IProductService<?> productService;
    @Inject
    private IClassificationService<?> classificationService;
    /**
     * Emits a new mutable ArrayList; ensureUniqueName builds its duplicate check on this result,
     * and farm must be non-null because its name is logged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Uni<List<Cultivar>> listByFarm(Mutiny.Session session, Farm<?> farm,
                                          ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Getting all cultivars for farm: {} with session: {}",
                farm.getName(), session.hashCode());
        // No lookup is performed yet; always returns an empty list
        return Uni.createFrom().item(new ArrayList<>());
    }

    /**
     * Passes the name's first three characters as the sixth createProduct argument, or the whole
     * name when shorter: "Navel" gives "Nav", "Ku" stays "Ku", and a null name gives "". The Uni
     * emits the same cultivar instance that was passed in.
     */
    @Override
    public Uni<Cultivar> create(Mutiny.Session session, String farmName, Farm<?> farm, Cultivar cultivar,
                                ISystems<?, ?> system, UUID... identityToken) {
        // A caller-supplied id is kept; only a null id gets a random one, and the product created
        // below takes this id.
        if (cultivar.getId() == null) {
            cultivar.setId(UUID.randomUUID());
        }
        // The farm id is always overwritten from the farm argument, whatever the cultivar carried.
        cultivar.setFarmId(farm.getId());

        // A false name check becomes an IllegalStateException inside invoke, which fails the Uni
        // so no product is created; onFailure().invoke at the end logs the error and the failure
        // still reaches the subscriber.
        return ensureUniqueName(session, farm, cultivar, system, identityToken)
                .invoke(ok -> {
                    if (!Boolean.TRUE.equals(ok)) {
                        throw new IllegalStateException("Cultivar name already exists on farm: " + cultivar.getName());
                    }
                })
                .chain(ok -> productService.createProduct(session, "Cultivar", cultivar.getId(), cultivar.getName(),
                        cultivar.getNotes(), safe(cultivar.getName()).length() >=3 ? safe(cultivar.getName()).substring(0,3) : safe(cultivar.getName()),
                        system, identityToken))
                .chain(product -> applyCultivar(session, farm, cultivar, product, system, identityToken))
                .invoke(c -> log.info("✅ Created cultivar {} for farm {}", c.getName(), farmName))
                .onFailure().invoke(err -> log.error("❌ Error creating cultivar '{}' for farm '{}': {}", cultivar.getName(), farmName, err.getMessage(), err));
    }

    /**
     * Finds the product by the cultivar's id and overwrites all five classifications from the
     * cultivar; unlike create it runs no name check and leaves the cultivar's farm id as given.
     */
    @Override
    public Uni<Cultivar> update(Mutiny.Session session, String farmName, Farm<?> farm, Cultivar cultivar,
                                ISystems<?, ?> system, UUID... identityToken) {
        return productService.find(session, cultivar.getId())
                .chain(product -> applyCultivar(session, farm, cultivar, product, system, identityToken))
                .invoke(c -> log.info("✅ Updated cultivar {} for farm {}", c.getName(), farmName));
    }

    @Override
    public Uni<Boolean> delete(Mutiny.Session session, String farmName, Farm<?> farm, UUID cultivarId,
                               ISystems<?, ?> system, UUID... identityToken) {
        // Soft delete is not implemented; returning false to indicate nothing was deleted
        log.warn("⚠️ Soft delete for cultivar {} refused or not implemented yet", cultivarId);
        return Uni.createFrom().item(false);
    }

    /**
     * Finds the product and maps it through the private toCultivar overload, which turns a null
     * product into a null item.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Uni<Cultivar> getById(Mutiny.Session session, Farm<?> farm, UUID id,
                                 ISystems<?, ?> system, UUID... identityToken) {
        return productService.find(session, id)
                .chain(prod -> toCultivar(session, farm, prod, system, identityToken));
    }

    /**
     * Builds a fresh Cultivar from the party's id, the farm's id and five classification reads. A
     * missing classification leaves that field at the new Cultivar's default. The active flag uses
     * Boolean.valueOf, so only "true" in any case reads as true, while "false", "" or "yes" read
     * as false.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Uni<Cultivar> toCultivar(Mutiny.Session session, Farm<?> farm,
                                    IInvolvedParty<?, ?> ipCultivar, ISystems<?, ?> system, UUID... identityToken) {
        // A null party returns before the farm is touched; for any other party, farm must be
        // non-null.
        if (ipCultivar == null) return Uni.createFrom().nullItem();
        Cultivar c = new Cultivar();
        c.setId((UUID) ipCultivar.getId());
        c.setFarmId(farm.getId());
        // The reads are chained one after another rather than combined, since a Hibernate Reactive
        // session must not serve concurrent operations; replaceWith drops the last read's result
        // and emits the filled Cultivar.
        return ipCultivar.findClassification(session, CultivarClassifications.CultivarName, system, identityToken)
                .invoke(val -> { if (val != null) c.setName(val.getValue()); })
                .chain(() -> ipCultivar.findClassification(session, CultivarClassifications.CultivarVariety, system, identityToken)
                        .invoke(val -> { if (val != null) c.setVariety(val.getValue()); }))
                .chain(() -> ipCultivar.findClassification(session, CultivarClassifications.CultivarRootstock, system, identityToken)
                        .invoke(val -> { if (val != null) c.setRootstock(val.getValue()); }))
                .chain(() -> ipCultivar.findClassification(session, CultivarClassifications.CultivarActive, system, identityToken)
                        .invoke(val -> { if (val != null) c.setActive(Boolean.valueOf(val.getValue())); }))
                .chain(() -> ipCultivar.findClassification(session, CultivarClassifications.CultivarNotes, system, identityToken)
                        .invoke(val -> { if (val != null) c.setNotes(val.getValue()); }))
                .replaceWith(c);
    }

    /**
     * Does the same five reads as the public overload, but on a product; getById uses it.
     */
    private Uni<Cultivar> toCultivar(Mutiny.Session session, Farm<?> farm, IProduct<?,?> product,
                                     ISystems<?, ?> system, UUID... identityToken) {
        if (product == null) return Uni.createFrom().nullItem();
        Cultivar c = new Cultivar();
        c.setId((UUID) product.getId());
        c.setFarmId(farm.getId());
        return product.findClassification(session, CultivarClassifications.CultivarName, system, identityToken)
                .invoke(val -> { if (val != null) c.setName(val.getValue()); })
                .chain(() -> product.findClassification(session, CultivarClassifications.CultivarVariety, system, identityToken)
                        .invoke(val -> { if (val != null) c.setVariety(val.getValue()); }))
                .chain(() -> product.findClassification(session, CultivarClassifications.CultivarRootstock, system, identityToken)
                        .invoke(val -> { if (val != null) c.setRootstock(val.getValue()); }))
                .chain(() -> product.findClassification(session, CultivarClassifications.CultivarActive, system, identityToken)
                        .invoke(val -> { if (val != null) c.setActive(Boolean.valueOf(val.getValue())); }))
                .chain(() -> product.findClassification(session, CultivarClassifications.CultivarNotes, system, identityToken)
                        .invoke(val -> { if (val != null) c.setNotes(val.getValue()); }))
                .replaceWith(c);
    }

    private Uni<Cultivar> applyCultivar(Mutiny.Session session, Farm<?> farm, Cultivar cultivar, IInvolvedParty<?,?> ip,
                                        ISystems<?, ?> system, UUID... identityToken) {
        return ip.addOrUpdateClassification(session, CultivarClassifications.CultivarName,
                        safe(cultivar.getName()), system, identityToken)
                .chain(() -> ip.addOrUpdateClassification(session, CultivarClassifications.CultivarVariety,
                        safe(cultivar.getVariety()), system, identityToken))
                .chain(() -> ip.addOrUpdateClassification(session, CultivarClassifications.CultivarRootstock,
                        safe(cultivar.getRootstock()), system, identityToken))
                .chain(() -> ip.addOrUpdateClassification(session, CultivarClassifications.CultivarActive,
                        String.valueOf(Boolean.TRUE.equals(cultivar.getActive())), system, identityToken))
                .chain(() -> ip.addOrUpdateClassification(session, CultivarClassifications.CultivarNotes,
                        safe(cultivar.getNotes()), system, identityToken))
                .replaceWith(cultivar);
    }

    /**
     * Writes the five classifications in a fixed order, each after the previous completes. Null
     * text fields are stored as "" through safe, so a null name reads back as "" rather than null.
     * The active flag is stored as "true" only when getActive() is Boolean.TRUE, so a null flag is
     * saved as "false".
     */
    private Uni<Cultivar> applyCultivar(Mutiny.Session session, Farm<?> farm, Cultivar cultivar, IProduct<?,?> product,
                                        ISystems<?, ?> system, UUID... identityToken) {
        return product.addOrUpdateClassification(session, CultivarClassifications.CultivarName,
                        safe(cultivar.getName()), system, identityToken)
                .chain(() -> product.addOrUpdateClassification(session, CultivarClassifications.CultivarVariety,
                        safe(cultivar.getVariety()), system, identityToken))
                .chain(() -> product.addOrUpdateClassification(session, CultivarClassifications.CultivarRootstock,
                        safe(cultivar.getRootstock()), system, identityToken))
                .chain(() -> product.addOrUpdateClassification(session, CultivarClassifications.CultivarActive,
                        String.valueOf(Boolean.TRUE.equals(cultivar.getActive())), system, identityToken))
                .chain(() -> product.addOrUpdateClassification(session, CultivarClassifications.CultivarNotes,
                        safe(cultivar.getNotes()), system, identityToken))
                .replaceWith(cultivar);
    }

    /**
     * Emits true when no listed cultivar has a non-null name equal, ignoring case, to the new one:
     * with "Navel" listed, "NAVEL" gives false. Listed cultivars with null names never clash.
     */
    private Uni<Boolean> ensureUniqueName(Mutiny.Session session, Farm<?> farm, Cultivar cultivar,
                                          ISystems<?, ?> system, UUID... identityToken) {
        return listByFarm(session, farm, system, identityToken)
                .map(list -> list.stream().noneMatch(c -> c.getName() != null && c.getName().equalsIgnoreCase(cultivar.getName())));
    }

    /**
     * Maps null to "" so classification values and the three-character product argument never see
     * null.
     */
    private static String safe(String v) { return v == null ? "" : v; }
    private static void trySetInt(IntConsumer setter, String value) {
        try {
            if (value != null && !value.isBlank()) setter.accept(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {}
    }

}
