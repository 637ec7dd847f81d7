/*
 * Declares the asynchronous operations on a packing shed under a farm: creating, finding and
 * updating it, converting to a PackingShed, and adding or removing its scanners, servers and
 * printers. Most methods locate the shed by farm id and shed name and also take the PackingShed
 * itself. ISystems and UUID varargs come last, and each method returns a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;

public interface IPackingShedService<J extends IPackingShedService<J>>
{

    Uni<PackingShed<?>> createPackshed(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken);

    /**
     * The scanner is identified by a primitive int, so it can never be null. addScanner and
     * removeScanner share the same argument list and both emit a PackingShed.
     */
    Uni<PackingShed<?>> addScanner(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, int value, ISystems<?, ?> systems, UUID... identityToken);

    Uni<PackingShed<?>> removeScanner(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, int value, ISystems<?, ?> systems, UUID... identityToken);

    Uni<Set<UWEGraderScannerDefinition>> getScanners(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken);

    Uni<PackingShed<?>> addServer(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, Server server, ISystems<?, ?> systems, UUID... identityToken);

    /**
     * Unlike its neighbours, getAllPrinters takes no PackingShed object, only the farm id and shed
     * name. It emits printer names as a Set, which holds no duplicates.
     */
    Uni<Set<String>> getAllPrinters(Session session, UUID farmId, String packShedName, ISystems<?, ?> systems, UUID... identityToken);

    Uni<PackingShed<?>> addPrinter(Session session, UUID farmId, String packShedName, PackingShed<?> shed, String printer, ISystems<?, ?> systems, UUID... identityToken);

    Uni<PackingShed<?>> toPackshed(Session session, UUID farmId, String packShedName, Farm<?> farm, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken);

    /**
     * The two toPackshed overloads differ in arity and argument types. A call with a Farm and an
     * IInvolvedParty and no shed name selects this one.
     */
    Uni<PackingShed<?>> toPackshed(Session session, UUID farmId, Farm<?> farm, IInvolvedParty<?, ?> involvedParty, ISystems<?, ?> systems, UUID... identityToken);

    /**
     * findPackshed takes only the farm id, with no shed name.
     */
    Uni<PackingShed<?>> findPackshed(Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> updatePackshed(Session session, UUID farmId, String packShedName, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... identityToken);
}
