/*
 * Registers, starts and stops barcode scanners on serial COM ports, and forwards each scanned code
 * to the "BarcodeReceived" publisher. Two static synchronized registries are shared across
 * listeners: comPorts holds every port number claimed by a registration, and portScanners maps a
 * port number to the UWEGraderScanner that startComPortReactive opened. A registration persists
 * the port through the cerial master service, configures the runtime connection with a delimiter
 * and 20-digit pattern listener, then calls startComPortReactive. stopComPortReactive and
 * removeComPortRegistration clear both registries.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.FlowType;
import com.guicedee.cerial.implementations.DataSerialPortBytesListener;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.barcode.server.devices.UWEGraderScanner;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Singleton scope means DeleteScannerListener's injected instance and the one StartScannerListener
 * fetches from IGuiceContext are the same object.
 */
@Singleton
@Log4j2
public class RegisterComPortScannerListener extends DefaultBarcodeListener implements IUWESystem
{
    /**
     * Keyed by COM port number. An entry is added when startComPortReactive opens an untracked
     * port, and removeComPortRegistration removes it; each map call is synchronized on its own.
     */
    public static Map<Integer, UWEGraderScanner> portScanners = Collections.synchronizedMap(new HashMap<>());

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
    
    /**
     * Receives the cleaned barcode text from every read callback set in this class.
     */
    @Inject
    @Named("BarcodeReceived")
    private VertxEventPublisher<String> barcodeReceivedPublisher;
    /**
     * Used only to move status-change logging onto a blocking executor.
     */
    @Inject
    private Vertx vertx;

    @VertxEventDefinition(
            value = "RegisterScannerComPort",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "RegisterScannerComPortPool",
                    instances = 5
            )
    )
    public Uni<Void> handleRegisterScannerComPort(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd0c Register scanner COM port event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Commits the transaction when processing succeeds; the reply of "success" or a 500
        // failure follows from that outcome.
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("\ud83c\udfdb\ufe0f Processing register scanner COM port with session: {}", session.hashCode());
            return processRegisterScannerComPort(session, serverMessage);
        })
        .onItem()
        .invoke(() -> message.reply("success"))
        .onFailure()
        .invoke(err -> {
            log.error("\u274c Failed to process register scanner COM port event: {}", err.getMessage(), err);
            message.fail(500, "RegisterScannerComPort - " + err.getMessage());
        });
    }

    private Uni<Void> processRegisterScannerComPort(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("\ud83d\udd04 Processing register scanner COM port with session: {}", session.hashCode());
        
        try {
            // Extract scanner definition from message
            Map<String, Object> data = message.getData();
            ObjectMapper objectMapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
            // convertValue maps the raw "scanner" entry onto the definition type. If the entry is
            // absent the result is null and the next line throws NullPointerException; conversion
            // errors and that exception both reach the catch below and fail the Uni.
            var scannerDefinition = objectMapper.convertValue(
                    data.get("scanner"), 
                    UWEGraderScannerDefinition.class
            );
            
            // A port that is already claimed ends the request as a success without touching it, so
            // a repeated registration still gets a success reply.
            if(comPorts.contains(scannerDefinition.getComPort()))
            {
                log.debug("\u26a0\ufe0f Not adding a scanner COM port which is already assigned: {}", 
                        scannerDefinition.getComPort());
                return Uni.createFrom().voidItem();
            }
            
            // Create and configure COM port connection
            ComPortConnection<?> connection = new ComPortConnection();
            connection.setComPort(scannerDefinition.getComPort());
            connection.setComPortType(ComPortType.Scanner);
            
            if (!Strings.isNullOrEmpty(scannerDefinition.getFlow()))
            {
                // FlowType.valueOf needs an exact constant name; any other text throws
                // IllegalArgumentException, which the catch turns into a failed request before the
                // port is claimed.
                connection.setFlow(FlowType.valueOf(scannerDefinition.getFlow()));
                log.debug("\ud83d\udd27 COM Port [{}] Flow Control - {}", 
                        scannerDefinition.getComPort(), scannerDefinition.getFlow());
            }
                
            // Add to registered COM ports
            if (!comPorts.add(connection.getComPort()))
            {
                log.debug("\u26a0\ufe0f Not adding a scanner COM port which is already assigned: {}",
                        connection.getComPort());
                return Uni.createFrom().voidItem();
            }
            log.trace("\u2705 Added new scanner COM port: {}", connection.getComPort());
            
            // Get services
            ICerialMasterService<?> cerialMasterService = IGuiceContext.get(ICerialMasterService.class);
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
            
            // The enterprise, the GraderSystem system and its token are fetched in sequence
            // because addOrUpdateConnection needs all three to persist the connection in this
            // session. If any of these steps fails, the onFailure at the end removes the port from
            // comPorts so a later request can claim it again; start failures never reach it
            // because they are recovered below.
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                    .chain(token -> cerialMasterService.addOrUpdateConnection(
                                            session, connection, system, token)
                            .chain(result -> {
                                // Configuration is applied to the connection that getOrCreate
                                // returns for this port and type, not to the local object built
                                // above.
                                ComPortConnection<?> comPortConnection = ComPortConnection.getOrCreate(
                                connection.getComPort(), connection.getComPortType());
                        
                                // Configure the connection
                                comPortConnection.setIdleTimerSeconds(500);
                                // The listener installed next uses '#', '\n' and '\r' as
                                // delimiters, a buffer limit of 22 (the 20 digits plus two more
                                // characters) and a pattern of exactly 20 digits, after a
                                // 500-second idle timer has been set.
                                comPortConnection.getSerialPortMessageListener();
// Add a pattern that matches exactly 20 digits
                                comPortConnection.setSerialPortMessageListener(
                                        new DataSerialPortBytesListener(new char[]{'#','\n', '\r'},
                                                comPortConnection.getConnectionPort(),
                                                comPortConnection){

                                        }
                                                .setMaxBufferLength(22)
                                                .setMode(DataSerialPortBytesListener.Mode.All)
                                                .setPatternMatch(Pattern.compile("\\d{20}"))
                                );

                                        
                                // Set up listeners
                                comPortConnection.setComPortStatusUpdate((conn, status) -> {
                                    // Status changes are only logged. They are handed to a
                                    // blocking executor with ordered set to false, so the serial
                                    // callback is not held and log lines may appear out of order.
                                    vertx.executeBlocking(() -> {
                                        log.debug("Scanner Com Port Status Update - " + conn.getComPort() + " - " + status);
                                        return null;
                                    },false);
                                });
                                
                                // Each read is published as text with every '#' removed and
                                // surrounding whitespace trimmed. For example,
                                // "#12345678901234567890\r\n" becomes "12345678901234567890"; the
                                // bytes are decoded with the platform default charset.
                                comPortConnection.setComPortRead((bytes, cerialPortConnection) -> {
                                    log.trace("Scanner Com Port Read - " + connection.getComPort());
                                    barcodeReceivedPublisher.send(new String(bytes).replace("#","").trim());
                                });

                                connection.setComPortStatus(ComPortStatus.Offline,true);
                                // Start the connection
                                return startComPortReactive(session, connection.getComPort())
                                        .onFailure()
                                        .recoverWithItem(err -> {
                                    // A start failure is recovered here, so the registration still
                                    // completes as a success, with the port claimed and its status
                                    // set to GeneralException.
                                    log.error("\u274c Unable to start COM port: {}", connection.getComPort(), err);
                                    connection.setComPortStatus(ComPortStatus.GeneralException);
                                    return connection;
                                })
                                        .invoke(() -> log.info("\u2705 Successfully registered and started scanner COM port: {}", 
                                        connection.getComPort()));
                        }))))
                .onFailure()
                .invoke(err -> comPorts.remove(connection.getComPort()))
                .replaceWithVoid();
                
        } catch (Exception e) {
            // Errors raised while building the request, before the reactive chain exists, are
            // returned as a failed Uni rather than thrown.
            log.error("\u274c Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }


    /**
     * Port numbers claimed by registrations. processRegisterScannerComPort adds them;
     * removeComPortRegistration or a failed registration chain removes them. A port can sit in
     * this set with no portScanners entry until it is started.
     */
    public static final Set<Integer> comPorts = Collections.synchronizedSet(new HashSet<>());

    /**
     * If a scanner is tracked and its port is open, the I/O buffers and data listener are flushed
     * before the port is closed and the scanner is disconnected. The monitor is ended even when
     * the port was already closed. The port number is removed from comPorts in every case,
     * including when no scanner was tracked.
     */
    public static void removeComPortRegistration(int comPort)
    {
        if(portScanners.containsKey(comPort))
        {
            var port = portScanners.get(comPort);
            if(port.getConnectionPort().isOpen()) {
                port.getConnectionPort()
                        .flushIOBuffers();
                port.getConnectionPort()
                        .flushDataListener();
                port.getConnectionPort()
                        .closePort();
                port.disconnect();
            }
            port.getMonitor()
                    .end();
            portScanners.remove(comPort);
        }
        comPorts.remove(comPort);
    }

    /**
     * Returns a Uni of the opened connection when the port is not yet in portScanners. When the
     * port is already tracked, it reconnects the port and the Uni completes with null.
     */
    public Uni<ComPortConnection<?>> startComPortReactive(Mutiny.Session session, Integer comPort, String... flowControl)
    {
        log.info("\ud83d\udd0c Starting COM port: {}", comPort);
        
        ICerialMasterService<?> cerialMasterService = IGuiceContext.get(ICerialMasterService.class);

        // An untracked port goes through persistence. A failed lookup is recovered into a bare
        // connection that carries only the port number, so the null branch below runs only when
        // the lookup itself returns null.
        if (!portScanners.containsKey(comPort))
        {
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
            
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .onFailure().invoke(err -> log.error("Can't get enterprise", err))
                    .chain(enterprise ->
                            cerialMasterService.getScannerPortConnection(session, comPort, enterprise)
                                    .onFailure().recoverWithItem(() -> (ComPortConnection<?>) new ComPortConnection().setComPort(comPort))
                                    .chain(cpc ->
                                    {
                                        if (cpc == null) {
                                            log.debug("\ud83d\udd04 No existing COM port connection, creating new one");
                                            ComPortConnection<?> newConn = new ComPortConnection();
                                            newConn.setComPort(comPort);
                                            newConn.setComPortType(ComPortType.Scanner);
                                            // Only the first flowControl value is used. An empty,
                                            // null or unknown name leaves the flow unset, because
                                            // the valueOf error is swallowed.
                                            if (flowControl != null && flowControl.length > 0 && !Strings.isNullOrEmpty(flowControl[0])) {
                                                try { newConn.setFlow(FlowType.valueOf(flowControl[0])); } catch (Exception ignore) {}
                                            }
                                            return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                    .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                            .chain(token -> cerialMasterService.addOrUpdateConnection(session, newConn, system, token)
                                                                    .chain(ignored -> {
                                                                        // The new scanner is stored here, and the next stage
                                                                        // stores another UWEGraderScanner under the same
                                                                        // port, replacing this entry before connect.
                                                                        var cn = ComPortConnection.getOrCreate(newConn.getComPort(), newConn.getComPortType());
                                                                        var s = UWEGraderScanner.from(cn);
                                                                        s.setConnectionPort(cn.getConnectionPort());
                                                                        portScanners.put(cn.getComPort(), s);
                                                                        return Uni.createFrom().item(cn);
                                                                    })));
                                        } else {
                                            return Uni.createFrom().item(ComPortConnection.getOrCreate(cpc.getComPort(), cpc.getComPortType()));
                                        }
                                    }))
                                    .onFailure()
                                    .invoke(err -> log.error("Can't get scanner com port", err))
                                    .chain(cpc ->
                                    {

                                        // Every connection from the branches above, including the
                                        // bare fallback, is resolved again through getOrCreate,
                                        // wrapped, tracked under the requested port, given the
                                        // barcode read handler and connected.
                                        var cn = ComPortConnection.getOrCreate(cpc.getComPort(), cpc.getComPortType());

                                        var scannerPortConnection = UWEGraderScanner.from(cn);
                                        portScanners.put(comPort, scannerPortConnection);
                                        cn.setComPortRead((bytes, cerialPortConnection) -> barcodeReceivedPublisher.send(new String(bytes).replace("#","").trim()));
                                        cn.connect();
                                        return Uni.createFrom()
                                                .item(cn);
                                    });
        }
        
        // A tracked port is restarted inside a lazily run supplier. The read handler is
        // reattached, input is flushed, an open port is disconnected and reconnected, and input is
        // flushed again. Any error, including a failed connect, is only logged, so the Uni still
        // succeeds.
        return Uni.createFrom().item(() -> {
            var scannerPortConnection = portScanners.get(comPort);
            
            scannerPortConnection.setComPortRead((bytes, cerialPortConnection) -> {
                log.trace("Scanner Com Port Read - " + scannerPortConnection.getComPort());
                            barcodeReceivedPublisher.send(new String(bytes).replace("#","").trim());
            });

            try
            {
                scannerPortConnection.getConnectionPort()
                        .flushIOBuffers();
                if(scannerPortConnection.getConnectionPort()
                        .isOpen())
                {
                    scannerPortConnection.disconnect();
                }
                scannerPortConnection.connect();
                scannerPortConnection.getConnectionPort().flushIOBuffers();
            } catch (Throwable T)
            {
                log.error("\u274c Unable to start COM port: {}", comPort, T);
            }
            // This branch ends in a null item, so callers get no connection object when restarting
            // an already tracked port.
            return null;
        })
        .chain(() -> Uni.createFrom().nullItem());
    }

    /**
     * The work runs lazily when the Uni is subscribed. An unknown port only logs a warning and
     * leaves comPorts untouched, so a port that was claimed but never started stays claimed after
     * this call.
     */
    public Uni<Void> stopComPortReactive(Mutiny.Session session, Integer comPort)
    {
        log.info("\ud83d\uded1 Stopping COM port: {}", comPort);
        
        return Uni.createFrom().item(() -> {
            var scannerPortConnection = portScanners.get(comPort);

            if (scannerPortConnection != null) {
                log.debug("\ud83d\udd04 Found scanner port connection for COM port: {}", comPort);
                // A disconnect error is logged and does not stop the cleanup:
                // removeComPortRegistration still runs and the Uni still succeeds.
                try
                {
                    if(scannerPortConnection.getConnectionPort()
                            .isOpen())
                    {
                        log.debug("\ud83d\udd0c Disconnecting COM port: {}", comPort);
                        scannerPortConnection.disconnect();
                    }
                } catch (Exception e)
                {
                    log.error("\u274c Unable to stop COM port: {}", comPort, e);
                }
                removeComPortRegistration(comPort);
                log.info("\u2705 Successfully stopped COM port: {}", comPort);
            } else {
                log.warn("\u26a0\ufe0f No scanner port connection found for COM port: {}", comPort);
            }
            return (Void) null;
        })
        .chain(() -> Uni.createFrom().voidItem());
    }
}
