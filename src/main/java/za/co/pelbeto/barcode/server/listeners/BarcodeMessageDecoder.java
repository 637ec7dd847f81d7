package za.co.pelbeto.barcode.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.barcode.server.devices.UWEGraderScanner;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * This class listens for barcode events and handles them appropriately.
 * It processes the barcode message, parses it into a Barcode object,
 * and sends it to the barcode duplicate check queue.
 */
@Log4j2
public class BarcodeMessageDecoder implements IUWESystem
{
    /**
     * The message publisher used to send barcode data to the duplicate check queue.
     */
    @Inject
    @Named("BarcodeDuplicateCheck")
    private VertxEventPublisher<UWEServerMessage> barcodeDuplicateCheckPublisher;

    /**
     * Handles the 'BarcodeReceived' event by processing the barcode message,
     * parsing it into a Barcode object, and publishing it to the duplicate check queue.
     *
     * @param message The message containing the barcode data as a String.
     * @return A Uni<Void> indicating the completion of the operation.
     */
    @VertxEventDefinition(value = "BarcodeReceived",
                          options = @VertxEventOptions(worker = false,
                                                       workerPool = "BarcodeProcessingPool",
                                                       instances = 10
                          )
    )
    public Uni<Void> handleBarcodeReceived(Message<String> message) {
        // Every message that is processed without throwing gets "success", including short or
        // unmatched ones that are dropped.
        log.trace("\ud83d\udce5 Barcode received event for message: {}", message.body());
        
        String barcodeString = message.body();
        
        return processBarcode(barcodeString)
                .onItem()
                .invoke(() -> message.reply("success"))
                .onFailure()
                .invoke(err -> {
                    log.error("\u274c Failed to process barcode: {}", err.getMessage(), err);
                    message.fail(500, "BarcodeReceived - " + err.getMessage());
                });
    }

    /**
     * Length rules: under 10 characters, including empty, are dropped silently; 10 to 18 are
     * dropped with a warning; 19 or more are searched for twenty digits. Exceptions are rethrown
     * synchronously, so they leave handleBarcodeReceived before its onFailure branch exists.
     */
    private Uni<Void> processBarcode(String message) {
        try {
            log.trace("\ud83d\udd04 Processing barcode message: {}", message);

            // Handle short messages immediately
            if (message.length() < 10) {
                return Uni.createFrom().voidItem();
            }

            // Warn about invalid length
            if (message.length() < 19) {
                log.warn("\u26a0\ufe0f Invalid barcode found, not 19 characters long: {}", message);
                return Uni.createFrom().voidItem();
            }

            String processedMessage = message;

            // Extract barcode using regex pattern
            Matcher matcher = UWEGraderScanner.barcodePattern.matcher(processedMessage);
            // A 19-character message passes the length check but cannot hold twenty digits, so it
            // always ends in the else branch.
            if (matcher.find()) {
                processedMessage = matcher.group(0);
                processedMessage = processedMessage.trim();

                // Parse and create barcode
                Barcode barcode = Barcode.fromString(processedMessage);

                log.trace("\u2705 Successfully parsed barcode: {}", barcode);

                // Create and configure server message
                UWEServerMessage serverMessage = new UWEServerMessage();
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                serverMessage.getData().put("packInstructionFileNumber", barcode.getPackInstructionFileNumber());
                serverMessage.getData().put("barcode", barcode);
                serverMessage.getData().put("dontPrint", true);
                serverMessage.getData().put("barcodeBatchDate", barcode.getGeneratedDateTime()
                                                                       .format(DateTimeFormatter.ISO_DATE_TIME));

                // Set barcode metadata
                barcode.setScannedSessionId(serverMessage.getPackingSessionId());
                // The map holds a reference to this same Barcode, so the scanned session and time
                // set here still travel with the published message.
                barcode.setScannedDateTime(OffsetDateTime.now());

                // Publish the barcode for duplicate check
                log.trace("\ud83d\udce4 Publishing barcode to duplicate check: {}", barcode);
                // Only messages with a matched barcode reach the duplicate check.
                barcodeDuplicateCheckPublisher.send(serverMessage);

                return Uni.createFrom().voidItem();
            } else {
                // Handle invalid barcode
                log.error("\u274c Invalid barcode from port: {}", processedMessage);
                return Uni.createFrom().voidItem();
            }
        } catch(Throwable ex) {
            throw ex;
        }
    }
}
