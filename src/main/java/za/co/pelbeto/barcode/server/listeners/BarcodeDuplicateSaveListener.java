package za.co.pelbeto.barcode.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * This class listens for barcode events and specifically handles detected duplicates.
 */
@Log4j2
public class BarcodeDuplicateSaveListener extends DefaultBarcodeListener
{
    /**
     * Handles the 'BarcodeDuplicateReceived' event and logs the duplicate barcode.
     *
     * @param message The message containing barcode data.
     * @return A Uni<Void> indicating the completion of the operation.
     */
    @VertxEventDefinition("BarcodeDuplicateReceived")
    public Uni<Void> handleBarcodeDuplicateReceived(Message<UWEServerMessage> message) {
        // Each message gets its own transaction. The reply is "success" on completion, and any
        // failure fails the message with code 500.
        log.info("\ud83d\udd0d Barcode duplicate received event for message: {}", message.body());
        
        // Get a session factory and create a new session
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory
            .withTransaction(session -> {
                UWEServerMessage serverMessage = message.body();
                log.debug("\ud83c\udfdb\ufe0f Processing barcode duplicate with session: {}", session.hashCode());
                
                return processBarcodeDuplicate(session, serverMessage);
            })
            .onItem()
            .invoke(() -> message.reply("success"))
            .onFailure()
            .invoke(err -> {
                log.error("\u274c Failed to process barcode duplicate event: {}", err.getMessage(), err);
                message.fail(500, "BarcodeDuplicateReceived - " + err.getMessage());
            });
    }
    
    /**
     * Processes the barcode duplicate with the given session.
     * 
     * @param session The Mutiny Session to use
     * @param message The UWEServerMessage containing barcode data
     * @return A Uni<Void> representing the completion of the operation
     */
    private Uni<Void> processBarcodeDuplicate(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udd04 Processing barcode duplicate with session: {}", session.hashCode());
        
        try {
            Map<String, Object> data = message.getData();
            // The entry is converted through the default ObjectMapper, so it may arrive either as
            // a Barcode or in a map form Jackson can bind.
            Barcode barcode = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                .convertValue(data.get("barcode"), Barcode.class);
            
            log.info("\u26a0\ufe0f Duplicate barcode detected: {}", barcode);
            
            // Failures are logged here and again by the handler before the message is failed.
            return incrementDuplicateCount(session, message, barcode)
                .onItem()
                .invoke(() -> 
                    log.trace("\u2705 Successfully processed duplicate barcode: {}", barcode)
                )
                .onFailure()
                .invoke(err -> 
                    log.error("\u274c Error processing duplicate barcode: {}", err.getMessage(), err)
                );
        } catch (Exception e) {
            log.error("\u274c Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
         
    /**
     * Handles the duplicate count for a barcode; currently only logs the duplicate.
     * 
     * @param session The Mutiny Session to use
     * @param message The UWEServerMessage containing barcode data
     * @param barcode The duplicate barcode
     * @return A Uni<Void> representing the completion of the operation
     */
    private Uni<Void> incrementDuplicateCount(Mutiny.Session session, UWEServerMessage message, Barcode barcode)
    {
        // Nothing is written to the database. The returned Uni completes at once, so the
        // transaction commits without changes.
        log.debug("\ud83d\udcca Would increment duplicate count for barcode: {}", barcode);
        
        log.warn("\u26a0\ufe0f Duplicate Barcode: {}", barcode);
        
        return Uni.createFrom().voidItem();
    }
}
