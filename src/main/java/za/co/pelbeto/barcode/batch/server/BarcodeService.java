/*
 * Stores a barcode batch as a resource item and returns the batch carrying the id the store
 * assigned. createBarcodeBatch fills in the batch's id and pack instruction, then turns the batch
 * into a JSON tree with the shared object mapper. It adds the farm, file number, barcode count and
 * packing session id beside the batch's own fields. It then writes the bytes through the injected
 * resource item service, inside the caller's reactive session.
 */
package za.co.pelbeto.barcode.batch.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.barcodes.BarcodeTemplate;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.services.IBarcodeService;

/**
 * Barcode batches are stored as resource items of the type BarcodeBatch: the value names the farm,
 * the pack instruction's file number and the generated time; the data is the batch as JSON with the
 * barcode count, the packing session and the farm beside it.
 */
@Log4j2
@Singleton
public class BarcodeService implements IBarcodeService<BarcodeService>
{
    /**
     * Every batch is created under this resource item type, so changing the text separates new
     * batches from those already stored.
     */
    public static final String BarcodeBatchType = "BarcodeBatch";

    /**
     * Injected by Guice, and the class is a singleton, so every call shares this one service.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<BarcodeBatch> createBarcodeBatch(Mutiny.Session session, String farmName, Integer packInstructionFileNumber, String generatedTimeString, BarcodeBatch batch, Integer barcodeCount, BarcodeTemplate template, PackingSession<?> packingSession, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken)
    {
        // A caller-supplied id is kept and passed to the store as the item's id; only a batch
        // without one gets a fresh random UUID.
        if (batch.getId() == null)
        {
            batch.setId(UUID.randomUUID());
        }
        // packInstruction must not be null. BarcodeBatch leaves the instruction object out of its
        // JSON, so its id is copied onto the batch to keep the link in the stored data.
        batch.setPackInstruction(packInstruction)
             .setPackInstructionId(packInstruction.getId());
        ObjectMapper mapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
        ObjectNode stored = mapper.valueToTree(batch);
        // valueToTree gives an ObjectNode, so these extra keys sit beside the batch's own fields,
        // and put replaces any key of the same name; packingSession must not be null.
        stored.put("farmName", farmName)
              .put("packInstructionFileNumber", packInstructionFileNumber)
              .put("barcodeCount", barcodeCount)
              .put("packingSessionId", String.valueOf(packingSession.getId()));
        byte[] data;
        try
        {
            // A serialisation error comes back as a failed Uni rather than being thrown, so the
            // caller sees every failure through the same reactive chain.
            data = mapper.writeValueAsBytes(stored);
        }
        catch (Exception e)
        {
            return Uni.createFrom().failure(e);
        }
        log.debug("💾 Storing barcode batch {} of {} barcodes for pack instruction {} of farm {}", batch.getId(), barcodeCount, packInstructionFileNumber, farmName);
        // The item's value joins farm name, file number and generated time with single spaces, so
        // farm "Alpha", file 12 and time T give "Alpha 12 T". On success the id the store reports
        // is written onto the batch, and the batch is returned.
        return resourceItemService.create(session, BarcodeBatchType, batch.getId(), farmName + " " + packInstructionFileNumber + " " + generatedTimeString, data, system, identityToken)
                                  .map(item -> batch.setId(item.getId()));
    }
}
