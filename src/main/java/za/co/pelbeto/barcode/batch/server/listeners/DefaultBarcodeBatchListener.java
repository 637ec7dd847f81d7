package za.co.pelbeto.barcode.batch.server.listeners;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IBarcodeService;

/**
 * Base listener for barcode batch processing operations in the UWE system.
 *
 * <p>This abstract base class defines the contract for barcode-related event processing.</p>
 *
 */
@Slf4j
public abstract class DefaultBarcodeBatchListener {



    /**
     * Barcode service for barcode operations.
     */
    protected IBarcodeService<?> barcodeService;


    /**
     * Resolves the barcode service from the Guice context after injection.
     */
    @Inject
    void configure() {
        // Runs as an injected method after construction, so barcodeService is null until the
        // injector has processed the instance.
        this.barcodeService = IGuiceContext.get(IBarcodeService.class);
    }

    /**
     * Default completion hook that does nothing. It is public and not final, so subclasses may
     * override it.
     */
    public Uni<Void> consumeAfter()
    {
        log.trace("🏁 Completing barcode batch processing");
        return Uni.createFrom().voidItem();
    }
    /**
     * Processes barcode batch operations for the specified session and message.
     * This method must be implemented by subclasses to define specific barcode processing logic.
     *
     * @param session The Mutiny session for database operations
     * @param serverMessage The barcode batch operation message containing operation details
     * @param system The system context for the operations
     * @param token The identity tokens for the operations
     * @return Uni&lt;Void&gt; that completes when barcode processing is finished
     */
    public abstract Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage, ISystems<?,?> system,UUID...token);




}
