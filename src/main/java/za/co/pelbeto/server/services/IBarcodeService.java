package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.barcodes.BarcodeTemplate;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;

/**
 * Service contract for barcode batches.
 */
public interface IBarcodeService<J extends IBarcodeService<J>>
{
    /**
     * Stores a batch of barcodeCount barcodes printed for the pack instruction in the packing
     * session, and returns the batch with the id it is stored under.
     */
    Uni<BarcodeBatch> createBarcodeBatch(Mutiny.Session session, String farmName, Integer packInstructionFileNumber, String generatedTimeString, BarcodeBatch batch, Integer barcodeCount, BarcodeTemplate template, PackingSession<?> packingSession, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken);
}
