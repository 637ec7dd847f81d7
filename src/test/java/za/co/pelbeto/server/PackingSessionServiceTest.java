/*
 * Drives packing sessions through the session, line, station, meta data and season data services,
 * with storage behind them. Helpers build a shed for a fresh farm, plan a session either empty or
 * as a copy of an older one, and attach a line with one station, pushing the session into the
 * service cache so later calls see it. Event bus listeners record what the services broadcast. The
 * tests follow a session from planned to started to finalized, reload one after its cache entry is
 * removed, and build, store and export a session report.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import jakarta.persistence.NoResultException;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.reporting.SessionReportBuilder;
import za.co.pelbeto.server.services.ISeasonDataService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStationService;
import za.co.pelbeto.web.dto.DataExporter;
import za.co.pelbeto.web.dto.reports.PackInstructionReportDTO;
import za.co.pelbeto.web.dto.reports.ScaleOrBarcodeDTO;
import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;

class PackingSessionServiceTest
{
	/**
	 * Both services come from the injector once for the class, so the tests share them and their
	 * caches.
	 */
	static final IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
	static final ISessionMetaDataService metaData = IGuiceContext.get(ISessionMetaDataService.class);

	/**
	 * Every body sent to the address from now on.
	 */
	static List<Object> listen(String address)
	{
		// Bodies arrive on event bus threads while the test reads on its own thread, hence a list
		// that is safe for that mix.
		List<Object> bodies = new CopyOnWriteArrayList<>();
		VertXPreStartup.getVertx().eventBus().consumer(address, message -> {
			bodies.add(message.body());
			// A reply is sent so a sender that waits for an answer is not left waiting.
			message.reply("done");
		});
		return bodies;
	}

	/**
	 * A farm of its own with the shed "Shed", stored through the shed service.
	 */
	static PackingShed<?> shedOf(Farm<?> farm)
	{
		PackingShed<?> shed = new PackingShed<>().setName("Shed");
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		// The shed the service returns is used, not the local object passed in.
		return call((s, system, token) -> sheds.createPackshed(s, farm.getId(), "Shed", shed, system, token));
	}

	/**
	 * With cloneOf null an empty session is planned; with an id, the older session's lines and
	 * stations are copied into the new one.
	 */
	static PackingSession<?> plan(Farm<?> farm, PackingShed<?> shed, String name, UUID cloneOf)
	{
		return call((s, system, token) -> sessions.planNewSession(s, farm.getName(), farm, shed.getName(), shed, name, cloneOf, system, token));
	}

	/**
	 * A line with a station on it, stored with the line and station services, as the session holds them.
	 */
	static Station<?> addStation(Farm<?> farm, PackingShed<?> shed, PackingSession<?> packing, int stationNumber)
	{
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		IStationService<?> stations = IGuiceContext.get(IStationService.class);
		SessionLine line = call((s, system, token) -> lines.createSessionLine(farm.getName(), farm, shed.getName(), shed, "Line 1", packing, new SessionLine().setName("Line 1"), system, token));
		// The line is attached in memory as well as stored, so the session object carries it.
		packing.addLine(line);
		Station<?> station = new Station<>();
		station.setStationNumber(stationNumber);
		// The station is stored under the line and session before it is attached to them in
		// memory.
		call((s, system, token) -> stations.createStation(farm.getName(), farm, shed.getName(), line, stationNumber, station, packing, system, token));
		line.addStation(station, packing);
		// Pushed into the cache last, once the line and station are attached, so a later plan that
		// clones this session, or a getSession, sees them.
		call((s, system, token) -> sessions.updateCache(s, packing.getId(), packing, system, token));
		return station;
	}

	static Map<String, String> storedClassifications(UUID sessionId)
	{
		// The session's id is its arrangement id in the GraderSystem store, and its
		// classifications hold stored values such as PackingSessionStatus.
		return call((s, system, token) -> IGuiceContext.get(RestClients.class).findArrangement("GraderSystem", new ArrangementFindDTO().setArrangementId(sessionId)))
				.getClassifications();
	}

	static PackingSessionMetaDataDTO storedMetaData(PackingShed<?> shed, UUID sessionId)
	{
		// The shed's cached list is dropped so the meta data is read from storage.
		metaData.clearCache(shed.getId());
		return call((s, system, token) -> metaData.getSessionMetaData(s, shed, sessionId));
	}

	@Test
	void sessionPlannedFromAnOlderOneIsStartedAndFinalizedAndListedInItsShed()
	{
		// The listeners go on before planning, so no broadcast made during the test is missed.
		List<Object> systemSessions = listen("SetSystemPackingSession");
		List<Object> seasonPersists = listen("SeasonSessionPersist");
		Farm<?> farm = newFarm();
		PackingShed<?> shed = shedOf(farm);
		PackingSession<?> older = plan(farm, shed, "Monday", null);
		// This station's id is kept to show that the copy gets a new one.
		Station<?> station = addStation(farm, shed, older, 3);

		PackingSession<?> packing = plan(farm, shed, "Tuesday", older.getId());
		// the lines and stations of the older session are copied as new ones
		assertEquals(List.of("Line 1"), packing.getLines().stream().map(SessionLine::getName).toList());
		assertEquals(3, packing.getStation(3).getStationNumber());
		assertNotEquals(station.getId(), packing.getStation(3).getId());
		// Planning broadcasts a SetSystemPackingSession message carrying the new session's id;
		// bodies are cast to UWEServerMessage to read it.
		assertTrue(systemSessions.stream().anyMatch(m -> packing.getId().equals(((UWEServerMessage) m).getPackingSessionId())));
		// A newly planned session is listed in its shed as planned.
		assertEquals(PackingSessionStatus.PackingSessionPlanned.toString(), storedMetaData(shed, packing.getId()).getStatus());

		call((s, system, token) -> sessions.startNewSession(s, farm.getName(), farm, shed.getName(), "Tuesday", packing, system, token));
		assertEquals(true, call((s, system, token) -> sessions.isSessionStarted(s, packing.getId())));
		// Starting changes the stored classification as well as the service's own view.
		assertEquals("PackingSessionStarted", storedClassifications(packing.getId()).get("PackingSessionStatus"));

		metaData.clearCache(shed.getId());   // as after a restart: the shed's list is read again before the update
		call((s, system, token) -> sessions.endSession(s, farm.getName(), farm, shed.getName(), "Tuesday", packing.getId(), packing, "Wednesday", system, token));
		assertEquals("PackingSessionFinalized", storedClassifications(packing.getId()).get("PackingSessionStatus"));
		PackingSessionMetaDataDTO listed = storedMetaData(shed, packing.getId());
		assertEquals(PackingSessionStatus.PackingSessionFinalized.toString(), listed.getStatus());
		// Compared as instants so that a different offset after storage does not fail the check.
		assertEquals(packing.getEndDate().toInstant(), listed.getPackingSessionEndDate().toInstant());
		// the older session is still listed, with the results worked out from its totals
		assertNotNull(storedMetaData(shed, older.getId()).getResults());
		// Finalizing also sends a SeasonSessionPersist message for the session.
		assertTrue(seasonPersists.stream().anyMatch(m -> packing.getId().equals(((UWEServerMessage) m).getPackingSessionId())));
	}

	@Test
	void sessionIsLoadedAgainFromWhatWasStoredAndAMissingSessionIsRefused() throws Exception
	{
		Farm<?> farm = newFarm();
		PackingShed<?> shed = shedOf(farm);
		PackingSession<?> packing = plan(farm, shed, "Thursday", null);
		addStation(farm, shed, packing, 5);
		// as after a restart: the session is no longer held in memory
		Field cache = PackingSessionService.class.getDeclaredField("sessions");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).remove(packing.getId());

		// This call has nothing in memory and must rebuild the session from storage.
		PackingSession<?> loaded = call((s, system, token) -> sessions.getSession(s, packing.getId()));
		assertNotSame(packing, loaded);
		assertEquals(List.of("Thursday", farm.getId(), shed.getId(), PackingSessionStatus.PackingSessionPlanned),
		             List.of(loaded.getName(), loaded.getFarmId(), loaded.getPackshedId(), loaded.getStatus()));
		// The station keeps its stored id, so it was loaded rather than created anew.
		assertEquals(packing.getStation(5).getId(), loaded.getStation(5).getId());
		// The loaded session goes back into the cache, so a second call returns the same instance.
		assertSame(loaded, call((s, system, token) -> sessions.getSession(s, packing.getId())));
		// a session that was never planned is not found
		assertThrows(NoResultException.class, () -> call((s, system, token) -> sessions.getSession(s, UUID.randomUUID())));
		// A null id gives a different exception from an unknown id.
		assertThrows(UnsupportedOperationException.class, () -> call((s, system, token) -> sessions.getSession(s, null)));
	}

	@Test
	void sessionReportIsBuiltKeptInTheShedsSeasonDataAndExported()
	{
		Farm<?> farm = newFarm();
		PackingShed<?> shed = shedOf(farm);
		PackingSession<?> older = plan(farm, shed, "Thursday", null);
		addStation(farm, shed, older, 7);
		// Friday copies Thursday's station 7, so the weighing below has a station to land on.
		PackingSession<?> packing = plan(farm, shed, "Friday", older.getId());
		call((s, system, token) -> sessions.startNewSession(s, farm.getName(), farm, shed.getName(), "Friday", packing, system, token));

		// 12.5 kg weighed on station 7 for an instruction of the farm, as the session's totals hold it
		PackInstruction instruction = new PackInstruction().setId(UUID.randomUUID()).setName("Export").setFileNumber(41);
		farm.getPackInstructions().add(instruction);
		PackingMeasurementUnit unit = new PackingMeasurementUnit();
		unit.setKgs(12.5);
		unit.setCount(5);
		// The same unit goes into both the session totals and station 7's totals, so both hold
		// 12.5 kg, the weight the station result below must show.
		packing.getScaleResults().put(instruction.getId(), new ScaleTotalsType().addMeasurementUnit(unit));
		packing.getStation(7).getScaleResults().put(instruction.getId(), new ScaleTotalsType().addMeasurementUnit(unit));

		// The farm's pack instructions are passed so the report can show the instruction by the
		// name Export.
		SessionReportDTO report = SessionReportBuilder.toSessionReportDTO(packing, packing.getId(), List.of(), shed, farm.getPackInstructions());
		// The report has three sections in this order, and the next lines read the first one,
		// Scale.
		assertEquals(List.of("Scale", "Intake", "Barcode"), report.getScaleOrBarcode().stream().map(ScaleOrBarcodeDTO::getId).toList());
		assertEquals(packing.getReportName(), report.getSessionName());
		PackInstructionReportDTO scale = report.getScaleOrBarcode().getFirst().getPerInstructionReports().getFirst();
		// Name and weight are read from the first instruction, line and station of the Scale
		// section.
		assertEquals(List.of("Export", 12.5), List.of(scale.getName(), scale.getLineReports().getFirst().getStationResults().getFirst().getStationResults().getWeight()));

		ISeasonDataService seasons = IGuiceContext.get(ISeasonDataService.class);
		// Each step receives the season data from the step before: read, migrate to resource
		// items, then save the report.
		call((s, system, token) -> seasons.getSeasonData(s, shed)
		                                  .chain(season -> seasons.migrateToResourceItems(s, shed, season))
		                                  .chain(season -> seasons.saveSessionReport(s, shed, season, report)));
		// Dropping the cache makes the next read come from storage.
		seasons.clearCache(shed.getId());
		List<SessionReportDTO> kept = call((s, system, token) -> seasons.getSeasonData(s, shed).chain(season -> seasons.getAllSessionReports(s, season)));
		assertEquals(List.of(packing.getId()), kept.stream().map(SessionReportDTO::getId).toList());
		// a refresh reads the shed's season data again
		assertEquals(List.of(packing.getId()), call((s, system, token) -> seasons.refreshSeasonData(s, shed).chain(season -> seasons.getAllSessionReports(s, season))).stream().map(SessionReportDTO::getId).toList());

		// exported with the report of the session it was cloned from, each with its own bonus structure
		DataExporter exporter = new DataExporter();
		// A year from 100,000 to 999,999 lies far outside real years, so the export does not mix
		// with real season results and is unlikely to meet another run's.
		int year = ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
		SessionReportDTO olderReport = SessionReportBuilder.toSessionReportDTO(older, older.getId(), List.of(), shed, farm.getPackInstructions());
		// The season report holds the older session's report beside this one.
		SeasonReportDTO season = SessionReportBuilder.toSeasonReportDTO(year, List.of(olderReport, report));
		try
		{
			// await().indefinitely() blocks until the export finishes, and the export must report
			// true.
			assertTrue(exporter.exportSeasonResults(season.getYear(), season.getSessionReports()).await().indefinitely());
			SeasonReportDTO exported = exporter.getSeasonReport(year).await().indefinitely();
			// Compared as sets, since the order of the exported reports is not checked.
			assertEquals(Set.of(olderReport.getSessionName(), report.getSessionName()), Set.copyOf(exported.getSessionReports().stream().map(SessionReportDTO::getSessionName).toList()));
		}
		finally
		{
			// Removed in finally so that a failed check still leaves no test season behind.
			exporter.removeSeasonResults(year).await().indefinitely();
		}
	}
}
