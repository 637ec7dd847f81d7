/*
 * Hands out barcode numbers per pack instruction and day by reading and booking the counter held
 * on the instruction object itself.
 */
package za.co.pelbeto.server;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.server.services.IPackInstructionService;

/**
 * Pack instructions of a farm. The daily barcode counter lives on the farm's pack instruction; the
 * caller saves it with IFarmService.updateCache.
 */
@Log4j2
@Singleton
public class PackInstructionService implements IPackInstructionService<PackInstructionService>
{
    /**
     * The counter is kept per pack instruction and day, not per grader: it is booked under this
     * grader number.
     */
    private static final Integer ANY_GRADER = 0;

    @Override
    public Uni<Integer> nextBarcodeNumberForToday(Mutiny.Session session, String farmName, Farm<?> farm, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken)
    {
        // The supplier runs on each subscription, so every subscription to the returned Uni
        // reserves a further number.
        return Uni.createFrom().item(() -> {
            // Reading the next number and booking it must happen together; locking the instruction
            // keeps two concurrent calls from getting the same number.
            synchronized (packInstruction)
            {
                // Taken from the system clock in the default time zone, so the day changes at
                // local midnight.
                LocalDate today = LocalDate.now();
                Integer next = packInstruction.getNextBarcodeNumber(today, ANY_GRADER);
                packInstruction.addBarcodeGenerated(today, next, ANY_GRADER);
                log.debug("🏷️ Barcode {} reserved for pack instruction {} of farm {}", next, packInstruction.getFileNumber(), farmName);
                return next;
            }
        });
    }
}
