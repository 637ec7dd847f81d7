/*
 * Runs two barcode jobs end to end against a shed built by BarcodeShed: printing labels through
 * the request path, and storing a batch sent on the event bus. The print test sends pack
 * instructions and stations, reloads the farm, and checks the per-day counters, the printer file
 * and its copy, then deletes both files. The batch test sends without waiting for a reply, so it
 * polls the resource item store until the batch's data appears and then compares the stored JSON
 * fields.
 */
package za.co.pelbeto.barcode.batch.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.barcode.server.BarcodeShed;
import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.packinstruction.PackInstruction;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.barcode.server.BarcodeShed.call;
import static za.co.pelbeto.barcode.server.BarcodeShed.request;

/**
 * The barcode batch jobs from the start: printing labels for pack instructions and stations, and
 * storing a barcode batch.
 */
class BarcodeBatchJobsTest
{
	@Test
	void printBarcodesReservesNumbersPerStationAndWritesThePrinterFile() throws Exception
	{
		// The shed is built with file numbers 21 and 22, and both are checked after the reload
		// below.
		BarcodeShed shed = new BarcodeShed(21, 22);
		// a name with a path separator is printed to a file of its own in the same folder
		shed.farm.getPackInstruction(22).setName("PI-22/" + UUID.randomUUID());
		// File number 99 is not one the shed was built with, yet the request is still expected to
		// report success.
		List<Map<String, String>> instructions = List.of(Map.of("fileNumber", "21"), Map.of("fileNumber", "22"), Map.of("fileNumber", "99"));
		assertEquals("success", request("PrintBarcodes", shed.message("selectedInstructions", instructions,
		                                                             "selectedGraders", List.of(Map.of("stationNumber", 1), Map.of("stationNumber", 2)),
		                                                             "count", 3)));
		for (PackInstruction instruction : shed.reload().getPackInstructions())
		{
			// three labels for each of the two stations, numbered on from the first free one
			assertEquals(6, instruction.getDailySummaries().get(LocalDate.now()).getBarcodesCreated());
			// Six labels from a fresh start take numbers 1 to 6, so the next free number for the
			// day is 7.
			assertEquals(7, instruction.getNextBarcodeNumber(LocalDate.now(), 0));
			// the printer file lands where the running system resolves its path, a copy in the shed's folder
			File printed = new File("c:/pelbeto2026/barcodes/-" + instruction.getName().replace('/', '_'));
			File copy = new File("c:\\UWE\\Server\\Barcodes", printed.getName());
			// Exactly six lines name the instruction, one per label, and the copy must match the
			// printed file line for line.
			assertEquals(6, Files.readAllLines(printed.toPath()).stream().filter(line -> line.contains(instruction.getName())).count());
			assertEquals(Files.readAllLines(printed.toPath()), Files.readAllLines(copy.toPath()));
			// Both files are removed so a later run does not find them; with && the copy is left
			// in place when the first delete fails, and the assertion then fails.
			assertTrue(printed.delete() && copy.delete());
		}
	}

	@Test
	void writeNewBatchToDBStoresTheBatch() throws Exception
	{
		// withSession(1) gives the shed a packing session, and the stored batch must carry that
		// session's id as packingSessionId.
		BarcodeShed shed = new BarcodeShed(31).withSession(1);
		PackInstruction instruction = shed.farm.getPackInstruction(31);
		BarcodeBatch batch = new BarcodeBatch().setId(UUID.randomUUID()).setGeneratedDateTime(OffsetDateTime.now());
		// send expects no reply, so nothing signals when the write finishes; the loop below polls
		// instead.
		VertXPreStartup.getVertx().eventBus().send("WriteNewBatchToDB", shed.message("barcodeBatch", batch, "barcodeCount", 40, "packInstructionId", instruction.getId()));
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		byte[] data = null;
		// Up to 100 tries 200 ms apart, about 20 seconds in all, ending as soon as data is found.
		for (int i = 0; i < 100 && data == null; i++, Thread.sleep(200))
		{
			// An unknown id gives a null item, which is mapped to a null Uni so the loop keeps
			// polling instead of failing.
			data = call(t -> items.findByUUID(t.getItem1(), batch.getId()).chain(item -> item == null ? io.smallrye.mutiny.Uni.createFrom().nullItem() : item.getData(t.getItem1())));
		}
		assertNotNull(data, "the batch is stored");
		JsonNode stored = GuiceContext.defaultObjectMapper().readTree(data);
		// The generated time is compared after the JSON is read back into a BarcodeBatch, so both
		// sides use the same string form.
		assertEquals(List.of(40, instruction.getId().toString(), shed.session.getId().toString(), batch.getGeneratedTimeString()),
		             List.of(stored.get("barcodeCount").asInt(), stored.get("packInstructionId").asText(), stored.get("packingSessionId").asText(),
		                     GuiceContext.defaultObjectMapper().treeToValue(stored, BarcodeBatch.class).getGeneratedTimeString()));
	}
}
