/*
 * Declares the reactive operations on a server's graders: each returns a Mutiny Uni and takes the
 * Hibernate reactive session, the ISystems and an optional varargs identity token. A grader is
 * reached through its farm and packshed, given as a name, an object or both, then its server and
 * number. Create, update, find and the two toGrader overloads each deliver a Grader. The
 * add...Checksum methods pass an Integer checksum for one material, pack instruction group or pack
 * instruction together with a grader.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * Service contract for the graders of a server and the checksums each grader holds. Farm,
 * PackingShed and Material are raw, as in the implementation.
 */
public interface IGraderService<J extends IGraderService<J>>
{
    /**
     * Delivered as a Set, one entry per distinct Grader, for the given farm and server.
     */
    Uni<Set<Grader>> getAllGraders(Mutiny.Session session, Farm farm, Server server, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> createGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Server server, Integer graderNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> updateGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Server server, Integer graderNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> findGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Server server, Integer graderNumber, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Two ways to reach a Grader: this overload from names, objects and a station number plus a
     * grader that already carries its resource item; the next one straight from a grader resource
     * item.
     */
    Uni<Grader> toGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Server server, Integer stationNumber, Grader graderWithRI, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> toGrader(Mutiny.Session session, Farm farm, Server server, IResourceItem<?, ?> graderRI, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> addMaterialChecksum(Mutiny.Session session, Farm farm, Grader grader, Material material, Integer checksum, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> addPackGroupChecksum(Mutiny.Session session, Farm farm, Grader grader, PackInstructionGroup group, Integer checksum, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> addPackInstructionChecksum(Mutiny.Session session, Farm farm, Grader grader, PackInstruction packInstruction, Integer checksum, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Both cache methods name the grader by farm, packshed name and station number, not by grader
     * number; removal completes with no item.
     */
    Uni<Void> removeFromCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, ISystems<?, ?> system, UUID... identityToken);

    Uni<Grader> updateCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken);
}
