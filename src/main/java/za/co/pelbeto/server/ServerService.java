/*
 * Serves serial-port and grader-server lookups through the resource item service, each returning a
 * Mutiny Uni that logs success and failure. getTypeForComPort finds a serial port resource by its
 * port-number classification and reads its device-type classification as a ComPortType. addGrader
 * links the grader's resource as a child of the server connection's resource, then records the
 * grader on the in-memory Server. updateCache emits the given server unchanged.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialResourceItemTypes;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.services.IServerService;

@Singleton
@Log4j2
public class ServerService implements IServerService<ServerService> {
    @Inject
    private Vertx vertx;

    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * The port number is matched as text, so 3 is looked up as "3". Emits null when no port
     * resource exists or its device type is blank, and fails when the stored type names no
     * ComPortType.
     */
    @Override
    public Uni<ComPortType> getTypeForComPort(Mutiny.Session session, Farm farm, int comPort, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Getting type for com port: {} with session: {}", comPort, session.hashCode());
        return resourceItemService.findByClassification(session,
                        CerialResourceItemTypes.SerialConnectionPort.toString(),
                        CerialMasterClassifications.ComPortNumber.toString(),
                        comPort + "", system, identityToken)
                .chain(byClassification -> {
                    // A missing port yields a null item rather than a failure, so callers must
                    // check for null.
                    if (byClassification == null) {
                        log.warn("⚠️ No com port found with number: {}", comPort);
                        return Uni.createFrom().nullItem();
                    }

                    return byClassification.findClassification(session, CerialMasterClassifications.ComPortDeviceType, system, identityToken)
                            .map(IRelationshipValue::getValue)
                            .map(value -> {
                                if (Strings.isNullOrEmpty(value)) {
                                    log.warn("⚠️ Empty device type for com port: {}", comPort);
                                    return null;
                                }

                                // valueOf needs an exact match with a constant name; any other
                                // string throws IllegalArgumentException, which turns into the
                                // Uni's failure and is logged below.
                                return ComPortType.valueOf(value);
                            });
                })
                .onItem().invoke(type -> {
                    // Null results from the two not-found branches skip the success log.
                    if (type != null) {
                        log.info("✅ Found type: {} for com port: {}", type, comPort);
                    }
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error getting type for com port: {}", comPort, error)
                );
    }

    /**
     * Creates the grader link in the resource store, then updates the in-memory server, so the
     * Server object changes only after addChild succeeds. The grader resource is looked up before
     * the connection check, even when linking is skipped.
     */
    @Override
    public Uni<Server> addGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, Grader grader, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Adding grader: {} to server: {} with session: {}", grader.getGraderNumber(), serverNumber, session.hashCode());
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderResource -> {
                    // With no connection id the server is returned unchanged and unlinked, yet the
                    // success log below still reports the grader as added.
                    if (server.getConnection().getId() == null) {
                        log.warn("⚠️ Server connection ID is null for server: {}", serverNumber);
                        return Uni.createFrom().item(server);
                    }
                    // The child relationship is classified as Grader with the grader number as its
                    // text value, for example grader 4 is stored as "4".
                    return resourceItemService.findByUUID(session, server.getConnection().getId())
                            .chain(serverResource -> serverResource.addChild(session, (IWarehouseTable) graderResource, GraderClassifications.Grader.toString(), grader.getGraderNumber() + "", system, identityToken))
                            .map(ignored -> {
                                server.addGrader(grader, packingShed);
                                return server;
                            });
                })
                .onItem().invoke(updatedServer ->
                        log.info("✅ Added grader: {} to server: {}", grader.getGraderNumber(), serverNumber)
                )
                .onFailure().invoke(error ->
                        log.error("❌ Error adding grader: {} to server: {}", grader.getGraderNumber(), serverNumber, error)
                );
    }

    /**
     * Does not persist or refresh anything: it only emits the given server and logs at trace
     * level.
     */
    @Override
    public Uni<Server> updateCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("📋 Updating cache for server: {} with session: {}", serverNumber, session.hashCode());
        return Uni.createFrom().item(server)
                .onItem().invoke(updatedServer ->
                        log.trace("✅ Updated cache for server: {}", serverNumber)
                )
                .onFailure().invoke(error ->
                        log.error("❌ Error updating cache for server: {}", serverNumber, error)
                );
    }
}
