package za.co.pelbeto.barcode.server.listeners;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;

/**
 * This class listens for barcode events and handles them appropriately.
 * It processes the barcode, checks for duplicates, and records an event for new barcodes.
 */
@Log4j2
@Singleton
public class BarcodeDuplicateCheckListener extends DefaultBarcodeListener
{
    @Inject
    @Named("GetBarcodeBatchId")
    private VertxEventPublisher<UWEServerMessage> barcodeBatchEventPublisher;
    
    @Inject
    @Named("BarcodeDuplicateReceived")
    private VertxEventPublisher<UWEServerMessage> barcodeDuplicatePublisher;

    @Inject
    private IEnterpriseService<?> enterpriseService;
    
    @Inject
    private IEventService<?> eventService;
    
    // Static list to keep track of previously seen barcodes
    private static final List<String> previousBarcodes = new ArrayList<>(200);

    /**
     * Handles the 'BarcodeDuplicateCheck' event by processing the barcode and checking for duplicates.
     *
     * @param message The message containing barcode data.
     * @return A Uni<Void> indicating the completion of the operation.
     */
    @SuppressWarnings("L.013")
    @VertxEventDefinition(value = "BarcodeDuplicateCheck",
                          options = @VertxEventOptions(workerPool = "barcode-duplicate-pool",
                                                       worker = false,
                                                       workerPoolSize = 1,
                                                       batchMax = 10
                          )
    )
    public Uni<Void> handleBarcodeDuplicateCheck(Message<UWEServerMessage> message) {
        // Each message gets its own transaction. The reply is "success" whenever the chain
        // completes, including when a duplicate ends it early. Any failure fails the message with
        // code 500.
        log.trace("\ud83d\udd0d Barcode duplicate check event received for message: {}", message.body());
        
        // Get a session factory and create a new session
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // The session factory is looked up on every call rather than injected.
        return sessionFactory
            .withTransaction(session -> {
                UWEServerMessage serverMessage = message.body();
                log.trace("\ud83c\udfdb\ufe0f Processing barcode duplicate check with session: {}", session.hashCode());
                
                return processBarcodeDuplicateCheck(session, serverMessage);
            })
            .onItem()
            .invoke(() -> message.reply("success"))
            .onFailure()
            .invoke(err -> {
                log.error("\u274c Failed to process barcode duplicate check event: {}", err.getMessage(), err);
                message.fail(500, "BarcodeDuplicateCheck - " + err.getMessage());
            });
    }
    
    /**
     * Processes the barcode duplicate check with the given session.
     * 
     * @param session The Mutiny Session to use
     * @param message The UWEServerMessage containing barcode data
     * @return A Uni<Void> representing the completion of the operation
     */
    private Uni<Void> processBarcodeDuplicateCheck(Mutiny.Session session, UWEServerMessage message) {
        // Runs three checks in order: the in-memory list, then a database count, and only for new
        // barcodes the event creation and batch publish. A repeat goes to BarcodeDuplicateReceived.
        log.trace("\ud83d\udd04 Processing barcode duplicate check with session: {}", session.hashCode());
        
        try {
            Map<String, Object> data = message.getData();
            // Expects a Barcode object under "barcode". A missing entry or another type throws
            // here or at toString(), and the catch below turns that into a failed Uni.
            Barcode barcode = (Barcode) data.get("barcode");
            
            log.trace("\ud83d\udd0d Processing barcode: {}", barcode);
            
            // Check if barcode exists in memory cache
            if (previousBarcodes.contains(barcode.toString()))
            {
                // A repeat among the last 200 recorded strings is handed to the duplicate listener
                // here without touching the database.
                log.debug("\ud83d\udd04 Duplicate barcode found in memory cache: {}", barcode);
                barcodeDuplicatePublisher.send(message);
                return Uni.createFrom().voidItem();
            }
            
            // Maintain cache size by dropping the oldest entry
            if (previousBarcodes.size() > 199)
            {
                // Keeps the shared list at 200 entries at most. At 200 the oldest is dropped,
                // leaving 199, and the add below brings it back to 200.
                previousBarcodes.removeFirst();
            }
            // The barcode is recorded before the database check, and the entry is dropped again if
            // the later steps fail.
            previousBarcodes.add(barcode.toString());

            // Check if barcode exists in database
            return checkExistingBarcode(session, barcode)
                .chain(exists -> {
                    // exists is true when the count is above zero.
                    if (exists) {
                        log.trace("\u26a0\ufe0f Duplicate barcode found in database: {}", barcode);
                        barcodeDuplicatePublisher.send(message);
                        return Uni.createFrom().voidItem();
                    } else {
                        log.trace("\u2705 Barcode is unique, creating event: {}", barcode);
                        return createBarcodeEvent(session, eventService, barcode);
                    }
                })
                .onFailure().invoke(err -> {
                    previousBarcodes.remove(barcode.toString());
                    log.error("\u274c Error processing barcode duplicate check: {}", err.getMessage(), err);
                });
        } catch (Exception e) {
            log.error("\u274c Error extracting data from message: {}", e.getMessage(), e);
            // Returning a failed Uni rather than throwing lets withTransaction roll back and the
            // handler fail the message.
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Checks if the barcode already exists in the database.
     * 
     * @param session The Mutiny Session to use
     * @param barcode The barcode to check
     * @return A Uni<Boolean> indicating whether the barcode exists
     */
    private Uni<Boolean> checkExistingBarcode(Mutiny.Session session, Barcode barcode)
    {
        // The database is matched on getGeneratedString(), while the in-memory list uses
        // toString().
        log.trace("\ud83d\udd0d Checking if barcode exists in database: {}", barcode.getGeneratedString());
        
        String query = "select count(*) from received_barcodes where value = :value";
        
        // count(*) always returns exactly one row, so getSingleResult never comes back empty.
        return session.createNativeQuery(query, Long.class)
            .setParameter("value", barcode.getGeneratedString())
            .getSingleResult()
            .map(count -> count > 0)
            .onItem()
            .invoke(exists -> {
                if (exists) {
                    log.warn("\ud83d\udd0d Found existing barcode in database: {}", barcode.getGeneratedString());
                } else {
                    log.trace("\ud83d\udd0d No existing barcode found in database: {}", barcode.getGeneratedString());
                }
            });
    }

    /**
     * Creates a new barcode event in the system.
     * 
     * @param session The Mutiny Session to use
     * @param eventService The event service
     * @param barcode The barcode to create an event for
     * @return A Uni<Void> representing the completion of the operation
     */
    private Uni<Void> createBarcodeEvent(Mutiny.Session session, IEventService<?> eventService, Barcode barcode)
    {
        // The steps run strictly in order: enterprise by application name, the "GraderSystem"
        // system, its token, a "BarcodeReceived" event, then its event type set to the generated
        // string. The batch publish runs only after all of them succeed.
        log.debug("\ud83d\udcdd Creating barcode event for: {}", barcode.getGeneratedString());
        
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(enterprise -> {
                return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                    .chain(system -> {
                        return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> {
                                log.trace("\u2705 Got system and token for GraderSystemName");
                                
                                // Create the event
                                return eventService.createEvent(session, "BarcodeReceived", system, new UUID[]{identityToken})
                                    .chain(event -> {
                                        log.trace("\u2705 Created event, now adding event type");
                                        
                                        // Add event type with barcode value
                                        return event.findEventType(session, 
                                                DefaultClassifications.NoClassification.name(),
                                                "BarcodeReceived",
                                                null,
                                                system,
                                                new UUID[]{identityToken})
                                            .chain(eventType -> {
                                                log.trace("\u2705 Found event type, now setting value");
                                                eventType.setValue(barcode.getGeneratedString());
                                                // The value is written through the same session, so
                                                // it commits or rolls back with the rest of this
                                                // transaction.
                                                return eventType.update(session, system, new UUID[]{identityToken});
                                            });
                                    });
                            });
                    })
                    .chain(() -> {
                        // Pass the barcode on to the batch lookup
                        log.trace("\ud83d\udce4 Publishing message to barcode batch event publisher");
                        
                        // Fields come from getServerMessage() under SET_IF_ABSENT. The farm and
                        // packshed ids set next overwrite anything copied.
                        UWEServerMessage serverMessage = new UWEServerMessage();
                        UweServerMessagePropagation.populate(getServerMessage(), serverMessage, PropagationPolicy.SET_IF_ABSENT);
                        
                        serverMessage.setFarmId(getSystemFarmId());
                        serverMessage.setPackshedId(getSystemPackingShedId());
                        
                        serverMessage.getData().put("barcode", barcode);
                        serverMessage.getData().put("packInstructionFileNumber", barcode.getPackInstructionFileNumber());
                        
                        // This send happens inside the transaction, before it commits.
                        barcodeBatchEventPublisher.send(serverMessage);
                        return Uni.createFrom().voidItem();
                    })
                    .onItem()
                    .invoke(() -> 
                        log.debug("\u2705 Successfully created barcode event for: {}", barcode.getGeneratedString())
                    )
                    .onFailure()
                    .invoke(err -> 
                        log.error("\u274c Failed to create barcode event: {}", 
                            barcode.getGeneratedString(), err)
                    );
            });
    }
         
}
