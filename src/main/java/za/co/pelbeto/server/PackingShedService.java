/*
 * Manages a farm's packing sheds, their scanners and servers, and the farm's printer, working on
 * the farm object that farmService returns. Changes follow one path: shedOf resolves the farm's
 * own shed by id, change applies an edit to it, and updatePackshed swaps it into the farm's sheds
 * by id and saves the farm through updateCache. Read-only lookups such as toPackshed and
 * findPackshed save nothing.
 */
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
    /**
     * Source of every farm read and the only way changes are saved.
     */
    @Inject
    private IFarmService<?> farmService;

    @Override
    public Uni<PackingShed<?>> createPackshed(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken)
    {
        // A random id keeps updatePackshed from matching some other shed; a shed that already has
        // an id replaces the stored shed with that id.
        if (packingShed.getId() == null)
        {
            packingShed.setId(UUID.randomUUID());
        }
        // A name already on the object wins over the parameter.
        if (packingShed.getName() == null)
        {
            packingShed.setName(packShedName);
        }
        log.info("🏭 Creating packing shed {} on farm {}", packingShed.getName(), farmId);
        return updatePackshed(session, farmId, packShedName, packingShed, systems, identityToken);
    }

    @Override
    public Uni<PackingShed<?>> addScanner(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, int value, ISystems<?, ?> systems, UUID... identityToken)
    {
        return change(session, farmId, packingShed, shed -> {
            if (shed.getScanner(value) == null)
            {
                // Added only when no scanner uses that port, so each port is listed once and an
                // existing definition is left untouched; the farm is saved either way.
                shed.getScanners().add(new UWEGraderScannerDefinition().setComPort(value));
            }
        }, systems, identityToken);
    }

    @Override
    public Uni<PackingShed<?>> removeScanner(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, int value, ISystems<?, ?> systems, UUID... identityToken)
    {
        // Drops every scanner on that port; the farm is saved even when none matched.
        return change(session, farmId, packingShed, shed -> shed.getScanners().removeIf(scanner -> Objects.equals(scanner.getComPort(), value)), systems, identityToken);
    }

    @Override
    public Uni<Set<UWEGraderScannerDefinition>> getScanners(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken)
    {
        // A copy, so edits to the returned set leave the farm's scanners alone.
        return shedOf(session, farmId, packingShed, systems, identityToken)
                .map(shed -> new LinkedHashSet<>(shed.getScanners()));
    }

    @Override
    public Uni<PackingShed<?>> addServer(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, Server server, ISystems<?, ?> systems, UUID... identityToken)
    {
        return change(session, farmId, packingShed, shed -> {
            // Removing before adding means a re-sent server takes the place of the listed one with
            // that number.
            shed.getServers().removeIf(existing -> existing.getServerNumber() == server.getServerNumber());
            shed.getServers().add(server);
        }, systems, identityToken);
    }

    /**
     * The printers the farm prints to.
     */
    @Override
    public Uni<Set<String>> getAllPrinters(Session session, UUID farmId, String packShedName, ISystems<?, ?> systems, UUID... identityToken)
    {
        return farmService.getFarm(session, farmId, systems, identityToken)
                .map(farm -> {
                    // The farm holds a single printer name, so the set has at most one entry and
                    // is empty when none is set.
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
    public Uni<PackingShed<?>> addPrinter(Session session, UUID farmId, String packShedName, PackingShed<?> shed, String printer, ISystems<?, ?> systems, UUID... identityToken)
    {
        // Replaces the farm's one printer and saves through updateFarm; the shed passed in is
        // returned as it came.
        return farmService.getFarm(session, farmId, systems, identityToken)
                .chain(farm -> farmService.updateFarm(session, farmId, farm.setPrinterName(printer), systems, identityToken))
                .replaceWith(shed);
    }

    @Override
    public Uni<PackingShed<?>> toPackshed(Session session, UUID farmId, String packShedName, Farm<?> farm, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken)
    {
        // Looks up by id when the given shed has one, else by name; nothing fails here, so the
        // caller gets whatever the farm lookup returned.
        PackingShed<?> found = packingShed != null && packingShed.getId() != null ? farm.getPackingShed(packingShed.getId()) : farm.getPackShed(packShedName);
        return Uni.createFrom().item(found);
    }

    @Override
    public Uni<PackingShed<?>> toPackshed(Session session, UUID farmId, Farm<?> farm, IInvolvedParty<?, ?> involvedParty, ISystems<?, ?> systems, UUID... identityToken)
    {
        // The involved party's id is taken as the shed id; an id of another type fails the cast
        // with a ClassCastException.
        return Uni.createFrom().item(farm.getPackingShed((UUID) involvedParty.getId()));
    }

    /**
     * The farm's system shed (the one marked system, else its first).
     */
    @Override
    public Uni<PackingShed<?>> findPackshed(Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
    {
        return farmService.getFarm(session, farmId, system, identityToken)
                .map(Farm::getSystemPackingShed);
    }

    /**
     * Stores the shed on the farm, in place of the one with the same id, and saves the farm.
     */
    @Override
    public Uni<PackingShed<?>> updatePackshed(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken)
    {
        return farmService.getFarm(session, farmId, systems, identityToken)
                .chain(owner -> {
                    // Removing before adding keeps one entry per id; because Objects.equals is
                    // used, a null id matches every stored shed whose id is also null.
                    owner.getPackingSheds().removeIf(shed -> Objects.equals(shed.getId(), packingShed.getId()));
                    owner.getPackingSheds().add(packingShed);
                    // The returned Uni emits the caller's shed, not what updateCache yields, once
                    // the save completes.
                    return farmService.updateCache(session, farmId, owner, systems, identityToken);
                })
                .replaceWith(packingShed);
    }

    private Uni<PackingShed<?>> shedOf(Session session, UUID farmId, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken)
    {
        return farmService.getFarm(session, farmId, systems, identityToken)
                .map(farm -> {
                    // Works on the farm's stored shed, not the argument, so edits land in farm
                    // state; the argument only supplies the id and must not be null.
                    PackingShed<?> shed = farm.getPackingShed(packingShed.getId());
                    if (shed == null)
                    {
                        // Thrown inside map, so it surfaces as a failed Uni rather than at call
                        // time.
                        throw new IllegalArgumentException("Farm " + farmId + " has no packing shed " + packingShed.getId());
                    }
                    return shed;
                });
    }

    private Uni<PackingShed<?>> change(Session session, UUID farmId, PackingShed<?> packingShed, Consumer<PackingShed<?>> change, ISystems<?, ?> systems, UUID... identityToken)
    {
        return shedOf(session, farmId, packingShed, systems, identityToken)
                .chain(shed -> {
                    // The edit runs before the save, and updatePackshed then puts the edited shed
                    // back under its own name.
                    change.accept(shed);
                    return updatePackshed(session, farmId, shed.getName(), shed, systems, identityToken);
                });
    }
}
