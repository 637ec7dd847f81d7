package za.co.pelbeto.barcode.batch.server;

import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.spi.Verticle;

/**
 * Boot class for UWE Barcode Batch Server application.
 * Initializes and starts the Vert.x server with configured listeners and services.
 * <p>
 * This class serves as the entry point for the UWE Barcode Batch Server and configures
 * the necessary system properties before starting the Vert.x framework.
 */
@Verticle("BootBarcodeBatchServer")
public class BootBarcodeBatchServer {

    /**
     * Main entry point for the UWE Barcode Batch Server.
     *
     * @param args Command-line arguments (not used)
     */
    public static void main(String[] args) {
        // Both listeners are switched off before inject(), so the properties are already set when
        // startup reads them during injection.
        System.setProperty("HTTP_ENABLED", "false");
        System.setProperty("HTTPS_ENABLED", "false");
        GuiceContext.instance().inject();
    }
}
