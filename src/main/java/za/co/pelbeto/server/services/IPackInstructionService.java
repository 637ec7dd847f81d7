package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;

/**
 * Service contract for pack instructions.
 */
public interface IPackInstructionService<J extends IPackInstructionService<J>>
{
    /**
     * Reserves and returns the next barcode number of today for the pack instruction: each call
     * gives one number, one above the last. The counter lives on the farm's pack instruction.
     */
    Uni<Integer> nextBarcodeNumberForToday(Mutiny.Session session, String farmName, Farm<?> farm, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken);
}
