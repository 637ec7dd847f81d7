package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingShedService;

/**
 * The packing sheds of a farm. A shed is kept in its farm's state (Farm.getPackingSheds), so the
 * tenant id of each call is the farm's id; every change is saved with IFarmService.updateCache.
 */
@Log4j2
@Singleton
public class PackingShedService implements IPackingShedService<PackingShedService>
{
    @Inject
    private IFarmService<?> farmService;

    @Override
    public Uni<PackingShed<?>> createPackshed(Session session, UUID tenantID, String slug, PackingShed<?> farm, ISystems<?, ?> systems, UUID... farmsKey)
    {
        if (farm.getId() == null)
        {
            farm.setId(UUID.randomUUID());
        }
        if (farm.getName() == null)
        {
            farm.setName(slug);
        }
        log.info("🏭 Creating packing shed {} on farm {}", farm.getName(), tenantID);
        return updatePackshed(session, tenantID, slug, farm, systems, farmsKey);
    }

    @Override
    public Uni<PackingShed<?>> addScanner(Session session, UUID tenantID, String slug, PackingShed<?> farm, int value, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return change(session, tenantID, farm, shed -> {
            if (shed.getScanner(value) == null)
            {
                shed.getScanners().add(new UWEGraderScannerDefinition().setComPort(value));
            }
        }, systems, farmsKey);
    }

    @Override
    public Uni<PackingShed<?>> removeScanner(Session session, UUID tenantID, String slug, PackingShed<?> farm, int value, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return change(session, tenantID, farm, shed -> shed.getScanners().removeIf(scanner -> Objects.equals(scanner.getComPort(), value)), systems, farmsKey);
    }

    @Override
    public Uni<Set<UWEGraderScannerDefinition>> getScanners(Session session, UUID tenantID, String slug, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return shedOf(session, tenantID, packingShed, systems, farmsKey)
                .map(shed -> new LinkedHashSet<>(shed.getScanners()));
    }

    @Override
    public Uni<PackingShed<?>> addServer(Session session, UUID tenantID, String slug, PackingShed<?> farm, Server server, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return change(session, tenantID, farm, shed -> {
            shed.getServers().removeIf(existing -> existing.getServerNumber() == server.getServerNumber());
            shed.getServers().add(server);
        }, systems, farmsKey);
    }

    /**
     * The printers the farm prints to.
     */
    @Override
    public Uni<Set<String>> getAllPrinters(Session session, UUID tenantID, String slug, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return farmService.getFarm(session, tenantID, systems, farmsKey)
                .map(farm -> {
                    Set<String> printers = new LinkedHashSet<>();
                    if (farm.getPrinterName() != null)
                    {
                        printers.add(farm.getPrinterName());
                    }
                    return printers;
                });
    }

    /**
     * Points the farm's barcode printing at the printer.
     */
    @Override
    public Uni<PackingShed<?>> addPrinter(Session session, UUID tenantID, String slug, PackingShed<?> shed, String printer, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return farmService.getFarm(session, tenantID, systems, farmsKey)
                .chain(farm -> farmService.updateFarm(session, tenantID, farm.setPrinterName(printer), systems, farmsKey))
                .replaceWith(shed);
    }

    @Override
    public Uni<PackingShed<?>> toPackshed(Session session, UUID tenantID, String slug, Farm<?> farm, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... farmsKey)
    {
        PackingShed<?> found = packingShed != null && packingShed.getId() != null ? farm.getPackingShed(packingShed.getId()) : farm.getPackShed(slug);
        return Uni.createFrom().item(found);
    }

    @Override
    public Uni<PackingShed<?>> toPackshed(Session session, UUID tenantID, Farm<?> farm, IInvolvedParty<?, ?> classification, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return Uni.createFrom().item(farm.getPackingShed((UUID) classification.getId()));
    }

    /**
     * The farm's system shed (the one marked system, else its first).
     */
    @Override
    public Uni<PackingShed<?>> findPackshed(Session session, UUID tenantID, ISystems<?, ?> farmsKey, UUID... farms)
    {
        return farmService.getFarm(session, tenantID, farmsKey, farms)
                .map(Farm::getSystemPackingShed);
    }

    /**
     * Stores the shed on the farm, in place of the one with the same id, and saves the farm.
     */
    @Override
    public Uni<PackingShed<?>> updatePackshed(Session session, UUID tenantID, String classificationName, PackingShed<?> farm, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return farmService.getFarm(session, tenantID, systems, farmsKey)
                .chain(owner -> {
                    owner.getPackingSheds().removeIf(shed -> Objects.equals(shed.getId(), farm.getId()));
                    owner.getPackingSheds().add(farm);
                    return farmService.updateCache(session, tenantID, owner, systems, farmsKey);
                })
                .replaceWith(farm);
    }

    private Uni<PackingShed<?>> shedOf(Session session, UUID tenantID, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return farmService.getFarm(session, tenantID, systems, farmsKey)
                .map(farm -> {
                    PackingShed<?> shed = farm.getPackingShed(packingShed.getId());
                    if (shed == null)
                    {
                        throw new IllegalArgumentException("Farm " + tenantID + " has no packing shed " + packingShed.getId());
                    }
                    return shed;
                });
    }

    private Uni<PackingShed<?>> change(Session session, UUID tenantID, PackingShed<?> packingShed, Consumer<PackingShed<?>> change, ISystems<?, ?> systems, UUID... farmsKey)
    {
        return shedOf(session, tenantID, packingShed, systems, farmsKey)
                .chain(shed -> {
                    change.accept(shed);
                    return updatePackshed(session, tenantID, shed.getName(), shed, systems, farmsKey);
                });
    }
}
