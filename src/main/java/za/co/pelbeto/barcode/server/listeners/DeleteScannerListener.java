/*
 * Handles a scanner-removal request from the event bus inside one reactive transaction. It stops
 * the port through RegisterComPortScannerListener, runs a native update that clears the connected
 * flag on every scanner row for that port, then publishes a DeleteScannerAction farm update
 * carrying the port number. The farm update is sent whether or not the stop and the update
 * succeed. The bus sender gets "success" only when the whole chain completes, and a 500 failure
 * otherwise.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Handles "DeleteScanner" events. It stops the scanner's COM port, marks scanner rows on that port
 * as disconnected and publishes a DeleteScannerAction farm update.
 */
@Log4j2
public class DeleteScannerListener extends DefaultBarcodeListener
{

    /**
     * Publisher for farm-wide update actions; processDeleteScanner sends through it on both its
     * success path and its failure path.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Holds the shared port registries; used here only to stop the port before the database
     * update.
     */
    @Inject
    private RegisterComPortScannerListener scannerListener;

    @VertxEventDefinition(
            value = "DeleteScanner",
            options = @VertxEventOptions(
                worker = false,
                workerPool = "DeleteScannerPool",
                instances = 5
            )
    )
    public Uni<Void> handleDeleteScanner(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd27 Delete scanner event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The transaction commits only if the returned Uni succeeds; a failure from
        // processDeleteScanner rolls it back before the reply below is chosen.
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("\ud83c\udfdb\ufe0f Processing delete scanner with session: {}", session.hashCode());
            return processDeleteScanner(session, serverMessage);
        })
        .onItem()
        .invoke(() -> message.reply("success"))
        .onFailure()
        .invoke(err -> {
            log.error("\u274c Failed to process delete scanner event: {}", err.getMessage());
            message.fail(500, "DeleteScanner - " + err.getMessage());
        });
    }

    private Uni<Void> processDeleteScanner(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("\ud83d\udd04 Processing delete scanner with session: {}", session.hashCode());

        try {
            // Extract scanner COM port from message
            Map<String, Object> data = message.getData();
            // The cast and unboxing throw if "comPort" is missing or not an Integer; the catch
            // below turns that into a failed Uni, so the handler replies with a 500.
            int comPort = (Integer) data.get("comPort");

            log.info("\ud83d\udd0c Disconnecting scanner on COM port: {}", comPort);

            // Mark scanner as disconnected in database
            String query = "UPDATE scanners SET connected = false WHERE com_port = :comPort";

            // The port is closed and unregistered before the row is updated, and a failure in
            // either step skips the publish stage and goes straight to the recovery below.
            return scannerListener.stopComPortReactive(session, comPort)
                    .chain(() -> session.createNativeQuery(query)
                    .setParameter("comPort", comPort)
                    .executeUpdate())
                    .chain(result -> {
                        log.debug("\u2705 Marked scanner as disconnected in database: {}", result);

                        // Notify farm update
                        var fia = new FarmIdentifiableAction<>(message);
                        fia.setFarmAction(FarmAction.DeleteScannerAction);
                        fia.addProperty("comPort", comPort);

                        log.trace("\ud83d\udce4 Publishing farm update for delete scanner action");
                        farmUpdatePublisher.send(fia);

                        log.info("\u2705 Successfully processed delete scanner for COM port: {}", comPort);
                        return Uni.createFrom().voidItem();
                    })
                    .onFailure()
                    .recoverWithUni(err -> {
                        log.warn("\u26a0\ufe0f Failed to update scanner in database: {}", err.getMessage());

                        // Still notify farm update
                        var fia = new FarmIdentifiableAction<>(message);
                        fia.setFarmAction(FarmAction.DeleteScannerAction);
                        fia.addProperty("comPort", comPort);
                        farmUpdatePublisher.send(fia);

                        // The sender is still told of the failure.
                        log.info("\u2705 Published delete scanner action despite database error");
                        return Uni.createFrom().failure(err);
                    });

        } catch (Exception e) {
            log.error("\u274c Error processing delete scanner: {}", e.getMessage());
            return Uni.createFrom().failure(e);
        }
    }

    // Deprecated legacy entry point
    @Override
    public void consume(UWEServerMessage message) throws JsonProcessingException
    {
        log.warn("\u26a0\ufe0f Legacy consume method called - this method is deprecated");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // Runs the same processing as the event handler but without waiting: this method returns
        // before the work finishes, and its failures never reach the caller of consume.
        sessionFactory.withTransaction((s, t) ->
        {
            log.debug("\ud83c\udfdb\ufe0f Processing delete scanner with session: {}", s.hashCode());
            return processDeleteScanner(s, message);
        }).subscribe().with(
                result -> log.trace("\u2705 Successfully processed delete scanner")
                ,
                err -> {
                    log.error("\u274c Failed to process delete scanner", err);
                    if(err instanceof JsonProcessingException jpe) {
                        throw new RuntimeException(jpe);
                    }
                    throw new RuntimeException(err);
                }
        );
    }

}
