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

    /**
     * The PackingShed argument here, and in several methods below, is named farm. It is a
     * PackingShed, not a Farm.
     */
    Uni<PackingShed<?>> createPackshed(Session session, UUID tenantID, String slug, PackingShed<?> farm, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingShed<?>> addScanner(Session session, UUID tenantID, String slug, PackingShed<?> farm, int value, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingShed<?>> removeScanner(Session session, UUID tenantID, String slug, PackingShed<?> farm, int value, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<Set<UWEGraderScannerDefinition>> getScanners(Session session, UUID tenantID, String slug, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingShed<?>> addServer(Session session, UUID tenantID, String slug, PackingShed<?> farm, Server server, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<Set<String>> getAllPrinters(Session session, UUID tenantID, String slug, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingShed<?>> addPrinter(Session session, UUID tenantID, String slug, PackingShed<?> shed, String printer, ISystems<?, ?> systems, UUID... farmsKey);

    Uni<PackingShed<?>> toPackshed(Session session, UUID tenantID, String slug, Farm<?> farm, PackingShed<?> packingShed, ISystems<?, ?> systems, UUID... farmsKey);

    /**
     * The two toPackshed overloads differ in arity and argument types. A call with a Farm and an
     * IInvolvedParty and no slug selects this one.
     */
    Uni<PackingShed<?>> toPackshed(Session session, UUID tenantID, Farm<?> farm, IInvolvedParty<?, ?> classification, ISystems<?, ?> systems, UUID... farmsKey);

    /**
     * Here the ISystems argument is named farmsKey and the UUID varargs farms, the reverse of the
     * naming elsewhere. The positions still match the other methods.
     */
    Uni<PackingShed<?>> findPackshed(Session session, UUID tenantID, ISystems<?, ?> farmsKey, UUID... farms);

    Uni<PackingShed<?>> updatePackshed(Session session, UUID tenantID, String classificationName, PackingShed<?> farm, ISystems<?, ?> systems, UUID... farmsKey);
}
