/*
 * Stores a session line and its station through the line and station services, and records
 * weighings as unit weighed events. Each test uses a fresh farm and a session that exists only in
 * memory with a random id. The first test reads the station back by id and by line and number,
 * then inspects the line's stored arrangement. The second counts events for the session in a time
 * window before and after adding one weighing, then checks that a repeat of the same measurement
 * is refused.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.arrangements.ArrangementFindDTO;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.IStationService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;

class SessionLineServiceTest
{
	private final ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
	private final IStationService<?> stations = IGuiceContext.get(IStationService.class);

	/**
	 * Only the id is set; the session is never planned or stored, so the tests rely on nothing but
	 * this id.
	 */
	private static PackingSession<?> packingSession()
	{
		PackingSession<?> packing = new PackingSession<>();
		packing.setId(UUID.randomUUID());
		return packing;
	}

	private SessionLine line(Farm<?> farm, PackingSession<?> packing)
	{
		SessionLine line = new SessionLine().setName("Line A");
		// The shed is given only by the name Shed, with null for the shed object.
		return call((s, system, token) -> lines.createSessionLine(farm.getName(), farm, "Shed", null, "Line A", packing, line, system, token));
	}

	@Test
	void lineAndItsStationAreStoredAndTheStationIsReadBackWithItsGrader()
	{
		Farm<?> farm = newFarm();
		PackingShed<?> shed = new PackingShed<>().setId(UUID.randomUUID()).setName("Shed");
		Grader grader = new Grader();
		grader.setGraderNumber(2);
		// Grader 2 sits on a server of the shed named Shed, which is added to the farm.
		shed.getServers().add(new Server().addGrader(grader, shed));
		farm.getPackingSheds().add(shed);
		PackingSession<?> packing = packingSession();
		SessionLine line = line(farm, packing);
		Station<?> station = new Station<>();
		station.setStationNumber(1);
		call((s, system, token) -> stations.createStation(farm.getName(), farm, "Shed", line, 1, station, packing, system, token));

		// The probe carries only the id, so toStation must fill in number, grader and created date
		// from storage.
		Station<?> probe = new Station<>();
		probe.setId(station.getId());
		Station<?> found = call((s, system, token) -> stations.toStation(s, farm.getName(), farm, "Shed", packing, line, 1, probe, system, token));
		// Grader number 2 was never set on the station, so it must come from the shed's grader.
		assertEquals(List.of(1, 2), List.of(found.getStationNumber(), found.getGraderNumber()));
		assertNotNull(found.getCreatedDate());
		// the station is found by its line and number
		assertEquals(station.getId(), call((s, system, token) -> stations.findStation(s, farm.getName(), farm, "Shed", line, 1, null, system, token)).getId());
		// the line was stored with its name and its five result items
		var lineArrangement = call((s, system, token) -> IGuiceContext.get(RestClients.class).findArrangement("GraderSystem",
				new ArrangementFindDTO().setArrangementId(line.getId()).setIncludes(List.of(ArrangementDataIncludes.Classifications, ArrangementDataIncludes.Resources))));
		assertEquals("Line A", lineArrangement.getClassifications().get("PackingSessionLineName"));
		assertEquals(5, lineArrangement.getResources().size());
		// station number 0 is refused
		assertThrows(UnsupportedOperationException.class, () -> call((s, system, token) -> stations.createStation(farm.getName(), farm, "Shed", line, 0, new Station<>(), packing, system, token)));
	}

	@Test
	void measurementUnitBecomesAUnitWeighedEventOnce()
	{
		Farm<?> farm = newFarm();
		PackingSession<?> packing = packingSession();
		Station<?> station = new Station<>();
		station.setStationNumber(3);
		PackingMeasurementUnit unit = new PackingMeasurementUnit();
		// Station number 3 on the unit matches the station it is added to.
		unit.setStationNumber(3);
		unit.setKgs(12.5);
		unit.setCount(4);
		unit.setCreatedDate(OffsetDateTime.now());
		// The original measurement id is kept so it can be sent again later.
		UUID measurement = UUID.randomUUID();
		unit.setId(measurement);
		// countMeasurementEventsForSession is called on the SessionLineService type, so the
		// injected service is cast to it.
		SessionLineService service = (SessionLineService) lines;
		// A window from a minute ago to 59 minutes ahead contains the unit's created date of now.
		OffsetDateTime from = OffsetDateTime.now().minusMinutes(1);
		// Counted first, so the check below looks only at the change this one add makes.
		long before = call((s, system, token) -> service.countMeasurementEventsForSession(s, packing.getId(), from, from.plusHours(1), system, token));

		call((s, system, token) -> lines.addMeasurementUnitToStation(farm, packing, station, unit, system, token));
		// The add gives the unit a new id, yet the original id still marks the measurement, as the
		// refused repeat below shows.
		assertNotEquals(measurement, unit.getId());
		// One add gives exactly one event in the window.
		assertEquals(before + 1, (long) call((s, system, token) -> service.countMeasurementEventsForSession(s, packing.getId(), from, from.plusHours(1), system, token)));
		// another session's count leaves it out
		assertEquals(0L, (long) call((s, system, token) -> service.countMeasurementEventsForSession(s, UUID.randomUUID(), from, from.plusHours(1), system, token)));
		// the same measurement again is refused
		PackingMeasurementUnit again = new PackingMeasurementUnit();
		again.setId(measurement);
		// A unit with only the old id and no weight or count is refused on that id alone.
		assertThrows(DuplicateMeasurementException.class, () -> call((s, system, token) -> lines.addMeasurementUnitToStation(farm, packing, station, again, system, token)));
	}
}
