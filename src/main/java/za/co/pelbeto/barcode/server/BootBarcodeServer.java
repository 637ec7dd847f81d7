package za.co.pelbeto.barcode.server;

import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.spi.Verticle;

/**
 * Boot class for the UWE Assist Barcode Server module.
 * <p>
 * This class is responsible for bootstrapping the barcode server functionality of the UWE Assist system.
 * It uses the Guice injection framework to initialize the necessary components.
 * <p>
 * The class is annotated with {@link Verticle} to indicate that it should be deployed as a Vert.x verticle
 * with the worker pool name "BootBarcodeServer".
 */
@Verticle(workerPoolName = "BootBarcodeServer")
public class BootBarcodeServer {

    /**
     * Default constructor.
     */
    public BootBarcodeServer() {
        // Default constructor
    }

    /**
     * Main entry point for the Barcode Server application.
     * <p>
     * This method disables both HTTP and HTTPS endpoints:
     * <ul>
     *   <li>HTTP_ENABLED=false</li>
     *   <li>HTTPS_ENABLED=false</li>
     * </ul>
     * It then initializes the Guice context to start the application.
     *
     * @param args Command line arguments (not used)
     */
    public static void main(String[] args) {
        // Both properties are set before injection starts so that anything reading them during
        // startup already sees HTTP and HTTPS turned off.
        System.setProperty("HTTP_ENABLED", "false");
        System.setProperty("HTTPS_ENABLED", "false");

        // Starting injection is the last step and runs the rest of the application, including
        // module scanning and the post-startup hooks in this module.
        GuiceContext.instance()
                    .inject();
    }
}
