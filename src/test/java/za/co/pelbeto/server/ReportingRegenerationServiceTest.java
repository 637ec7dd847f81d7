/*
 * Integration tests of the reporting regeneration service on a freshly started session. Each test
 * builds its own farm, shed, pack instruction and session with station 3 through started(). It
 * then stores measurements, writes a scanner log or asks for a back-filled session. Results are
 * checked by collecting, from the SessionUpdate address, the measurement units sent for that
 * session's id. sessionUpdates is listened to once, when the class loads, so it holds the updates
 * of every test, and sent() narrows them to one session.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IReportingRegenerationService;
import za.co.pelbeto.server.services.ISessionLineService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;
import static za.co.pelbeto.server.PackingSessionServiceTest.*;

class ReportingRegenerationServiceTest
{
	/**
	 * Fetched once when the class loads and shared by every test.
	 */
	static final IReportingRegenerationService<?> regeneration = IGuiceContext.get(IReportingRegenerationService.class);
	/**
	 * What the regenerations send to the session's update address (a part that is not in this tree).
	 */
	static final List<Object> sessionUpdates = listen("SessionUpdate");

	/**
	 * A farm with a shed and a pack instruction of its own file number, and a started session with station 3.
	 */
	record Packing(Farm<?> farm, PackingShed<?> shed, PackInstruction instruction, PackingSession<?> session) {}

	static Packing started()
	{
		// The file number is drawn from 1000 to 9999, so it always fills the four digits of the
		// barcode prefix. It also differs between runs.
		Farm<?> farm = newFarm();
		PackingShed<?> shed = shedOf(farm);
		// A unit weight of 2.5 kg and 4 units per box let a recovered barcode become a box weight
		// of 10 kg.
		PackInstruction instruction = new PackInstruction().setId(UUID.randomUUID()).setName("Export")
		                                                   .setFileNumber(ThreadLocalRandom.current().nextInt(1000, 10000))
		                                                   .setUnitWeight(2.5).setUnitsPerBox(4);
		// The instruction is added to the farm before the session is planned and started, so the
		// session's farm already knows it.
		farm.getPackInstructions().add(instruction);
		PackingSession<?> packing = plan(farm, shed, "Monday", null);
		addStation(farm, shed, packing, 3);
		call((s, system, token) -> sessions.startNewSession(s, farm.getName(), farm, shed.getName(), "Monday", packing, system, token));
		return new Packing(farm, shed, instruction, packing);
	}

	static List<PackingMeasurementUnit> sent(PackingSession<?> packing)
	{
		// Each collected body is taken as a PackingSessionIdentifiableAction, and its message's
		// "packingMeasurementUnit" data entry is read. Bodies are kept in the order they arrived.
		return sessionUpdates.stream().map(action -> ((PackingSessionIdentifiableAction<?>) action).getServerMessage())
		                     .filter(message -> packing.getId().equals(message.getPackingSessionId()))
		                     .map(message -> (PackingMeasurementUnit) message.getData().get("packingMeasurementUnit")).toList();
	}

	@Test
	void regenerationReplaysTheStoredMeasurementsOfTheSession()
	{
		Packing p = started();
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		Station<?> station = p.session().getStation(3);
		// Three measurements of 2 units each on station 3, all under the instruction's file
		// number. Each gets its own random id.
		for (double kgs : new double[]{10.0, 12.5, 7.25})
		{
			PackingMeasurementUnit unit = new PackingMeasurementUnit();
			unit.setId(UUID.randomUUID());
			unit.setStationNumber(3);
			unit.setPackInstructionFileNumber(p.instruction().getFileNumber());
			unit.setKgs(kgs);
			unit.setCount(2);
			unit.setCreatedDate(OffsetDateTime.now());
			call((s, system, token) -> lines.addMeasurementUnitToStation(p.farm(), p.session(), station, unit, system, token));
		}

		var result = call((s, system, token) -> regeneration.regenerateForSession(s, p.farm(), p.shed(), p.session(), null, null, system, token));
		assertTrue(result.cleared);
		// The regeneration resends the stored units in the order they were added.
		assertEquals(List.of(10.0, 12.5, 7.25), sent(p.session()).stream().map(PackingMeasurementUnit::getKgs).toList());

		// Clearing the list makes the summary the first update for this session.
		sessionUpdates.clear();
		// the summary goes to the unallocated staff member, whom the web UI has made first (CreateUnallocatedStaff)
		UWEServerMessage first = new UWEServerMessage();
		first.setFarmId(p.farm().getId());
		// join blocks until the web side answers, so the unallocated staff member exists before
		// the summary is asked for.
		VertXPreStartup.getVertx().eventBus().request("CreateUnallocatedStaff", first).toCompletionStage().toCompletableFuture().join();
		call((s, system, token) -> regeneration.regenerateSummaryForSession(s, p.farm(), p.shed(), p.session(), null, null, system, token));
		PackingMeasurementUnit summary = sent(p.session()).getFirst();
		// The summary adds up all three: 10.0 + 12.5 + 7.25 = 29.75 kg and 2 + 2 + 2 = 6 units.
		assertEquals(List.of(29.75, 6), List.of(summary.getKgs(), summary.getCount()));
		// a regeneration of no session is refused
		assertThrows(IllegalArgumentException.class, () -> call((s, system, token) -> regeneration.regenerateForSession(s, p.farm(), p.shed(), null, null, null, system, token)));
	}

	@Test
	void barcodesInTheScannerLogOfTheDayAreRecovered() throws Exception
	{
		Packing p = started();
		// A random port gives a log file name of its own, so parallel or earlier runs do not share
		// it.
		int port = ThreadLocalRandom.current().nextInt(20000, 60000);
		// The shed's scanner on that port is what leads the regeneration to the file
		// scanner_COM<port>.log.
		p.shed().getScanners().add(new UWEGraderScannerDefinition().setComPort(port));
		// The prefix joins today's date as yyyyMMdd, the four-digit file number and the digits
		// 003. Each logged code adds a five-digit number to it.
		String prefix = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d003", p.instruction().getFileNumber());
		Path log = Files.createDirectories(Path.of("cerial")).resolve("scanner_COM" + port + ".log");
		// Three RX lines, with 00001 appearing twice. The test expects the repeat to count once,
		// giving two labels.
		Files.writeString(log, "[2026-01-05 08:00:00.000] RX " + prefix + "00001\n[2026-01-05 08:00:01.000] RX " + prefix + "00002\n"
		                       + "[2026-01-05 08:00:02.000] RX " + prefix + "00001\n");
		try
		{
			call((s, system, token) -> regeneration.reprocessCerialLogsForSession(s, LocalDate.now(), p.farm(), p.shed(), p.session(), system, token));
		}
		finally
		{
			// The log is deleted in finally so a failing regeneration does not leave it behind.
			Files.delete(log);
		}
		PackingMeasurementUnit recovered = sent(p.session()).getFirst();
		// two labels, each a box of four units of 2.5 kg
		assertEquals(List.of(2, 20.0, true), List.of(recovered.getCount(), recovered.getKgs(), recovered.isBarcode()));
		// a day without scanner or server logs recovers nothing
		sessionUpdates.clear();
		// Five years back no log file of that day exists, so neither reprocessing sends anything.
		LocalDate empty = LocalDate.now().minusYears(5);
		call((s, system, token) -> regeneration.reprocessCerialLogsForSession(s, empty, p.farm(), p.shed(), p.session(), system, token));
		call((s, system, token) -> regeneration.reprocessServerLogsForSession(s, empty, p.farm(), p.shed(), p.session(), system, token));
		assertTrue(sent(p.session()).isEmpty());
	}

	@Test
	void historicalSessionIsBackFilledFinalizedWithItsOwnDates()
	{
		Packing p = started();
		// Thirty days back, at a whole second.
		OffsetDateTime start = OffsetDateTime.now().minusDays(30).withNano(0);
		// The three dates are one hour before start, start, and nine hours after.
		PackingSession<?> backFilled = call((s, system, token) -> regeneration.createAndFinalizeSession(s, p.farm(), p.shed(), p.session(), "Last month",
		                                                                                                start.minusHours(1), start, start.plusHours(9), system, token));
		// The back-filled session is a new one, copied from the live session with its station 3.
		assertNotEquals(p.session().getId(), backFilled.getId());
		assertEquals(PackingSessionStatus.PackingSessionFinalized, backFilled.getStatus());
		assertEquals(3, backFilled.getStation(3).getStationNumber());
		// The stored end date is the last of the three dates, start plus nine hours.
		assertEquals(start.plusHours(9).toInstant(), storedMetaData(p.shed(), backFilled.getId()).getPackingSessionEndDate().toInstant());
		// the live session stays the system's
		assertEquals(List.of(p.session().getId(), p.shed().getId()), List.of(IUWESystem.getSystemPackingSessionIdStatic(), IUWESystem.getSystemPackingShedIdStatic()));
		// without a session to copy there is nothing to back-fill
		assertThrows(IllegalArgumentException.class, () -> call((s, system, token) -> regeneration.createAndFinalizeSession(s, p.farm(), p.shed(), null, "None", start, start, start, system, token)));
	}
}
