/*
 * Tests the per-day, per-grader barcode counts of a pack instruction after a JSON round trip. It
 * also checks that their totals reach the web DTO, and that a scanned label is parsed into its
 * parts.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.server.TypeMappings;
import za.co.pelbeto.web.dto.PackInstructionDTO;

import java.time.LocalDate;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class BarcodeCountersTest
{
	/**
	 * Barcodes generated for a pack instruction are counted per day and grader, the next number
	 * continues from the stored counts, and the totals reach the web client's instruction.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void countsBarcodesPerDayAndGrader() throws Exception
	{
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		Material<?> punnet = new Material().setId(UUID.randomUUID()).setImages(new MaterialImage().setImageNumber(1));
		PackInstruction pi = new PackInstruction().setId(UUID.randomUUID()).setName("Blue").setFileNumber(12)
		                                          .setImage1(punnet).setImage2(punnet).setImage3(punnet);
		// Four barcodes: two yesterday for grader 3, numbered 1 and 2, and one each today for
		// graders 3 and 4.
		pi.addBarcodeGenerated(yesterday, 1, 3)
		  .addBarcodeGenerated(yesterday, 2, 3)
		  .addBarcodeGenerated(today, 1, 3)
		  .addBarcodeGenerated(today, 1, 4);

		ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
		// The asserts run on the copy read back from JSON, so the counts have to survive
		// serialisation.
		PackInstruction stored = mapper.readValue(mapper.writeValueAsBytes(pi), PackInstruction.class);
		// Yesterday grader 3 has 1 and 2, so 3 is next. Today graders 3 and 4 each have 1, so 2 is
		// next for both.
		assertEquals(3, stored.getNextBarcodeNumber(yesterday, 3));
		assertEquals(2, stored.getNextBarcodeNumber(today, 3));
		assertEquals(2, stored.getNextBarcodeNumber(today, 4));
		// All four barcodes count, across days and graders.
		assertEquals(4, stored.getTotalPrinted());
		assertEquals(4, stored.summary().getBarcodesCreated());

		PackInstructionDTO dto = TypeMappings.INSTANCE.toSessionLineInstruction(stored);
		assertEquals("12", dto.getFileNumber());
		assertEquals(4, dto.getTotalPrinted());
		// Today's summary holds graders 3 and 4.
		assertEquals(2, dto.getDailySummaries().get(today).getGraderCreatedBarcodes().size());

		// a day or grader without barcodes starts at 1
		assertEquals(1, stored.getNextBarcodeNumber(today.plusDays(1), 3));
		assertEquals(1, stored.getNextBarcodeNumber(today, 5));

		// a scanned label carries its counter
		Barcode label = Barcode.fromString("20260105001200300041");
		// The digit groups after the date read as counter 41, file 12 and station 3.
		assertEquals(41, label.getBarcodeBatchNumber());
		assertEquals(12, label.getPackInstructionFileNumber());
		assertEquals(3, label.getStationNumber());
		// A label one digit short is refused, and so is one with a month of 13.
		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("2026010500120030004"));
		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("20261305001200300041"));
	}
}
