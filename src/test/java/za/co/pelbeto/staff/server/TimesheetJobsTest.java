/*
 * Runs the timesheet jobs on the fixture's started session. The order comes from @Order, not from
 * declaration order, because each test builds on the timesheets the one before left: clock-in
 * sheets at stations 1 and 2, a measurement on the station-2 sheet, and missing sheets for the
 * unallocated and imported members. After those come the calendar feeds, an edit and the deletes,
 * ending with an emptied session. start makes two members, packer with no starting station and
 * importedPacker starting at station 3. Sheets are read back through stored, a separately injected
 * timesheet service, and filtered by staff number and station.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.staff.server.StaffFixture.*;

/**
 * The timesheet jobs on the fixture's session, in the order a shift goes: clock in, count a
 * measurement, fill the stations, show and edit, delete, clear.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimesheetJobsTest
{
	/**
	 * Two minutes ago on whole seconds; moved is one minute later and still in the past, so both
	 * are exact instants the tests compare with isEqual.
	 */
	static final OffsetDateTime clockedIn = OffsetDateTime.now().minusMinutes(2).truncatedTo(ChronoUnit.SECONDS);
	static final OffsetDateTime moved = clockedIn.plusMinutes(1);
	static PackingStaff packer;
	static PackingStaff importedPacker;

	@BeforeAll
	static void start() throws Exception
	{
		StaffFixture.start();
		// packer gets sheets only by clocking in, while importedPacker's starting station 3 is
		// what the missingImportStaff job works from.
		packer = member("Sipho", null);
		importedPacker = member("Lindiwe", 3);
	}

	@AfterAll
	static void stop()
	{
		StaffFixture.disableStaff();
	}

	static PackingStaff member(String firstName, Integer startingStation) throws Exception
	{
		int number = StaffJobsTest.newNumber();
		// A null starting station goes into the message map as null.
		send("CreateStaff", message("staffId", number, "firstName", firstName, "lastName", "Shift" + suffix, "startingStationNumber", startingStation));
		IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
		return am(t -> staffService.getStaff(t.getItem1(), number));
	}

	/**
	 * The session's timesheets as stored: read by a timesheet store of its own.
	 */
	static List<PackingStaffTimesheet> stored()
	{
		// Like StaffJobsTest.stored, a hand-built service filled by injectMembers, separate from
		// the instance the program has bound.
		StaffTimesheetService fresh = new StaffTimesheetService();
		IGuiceContext.instance().inject().injectMembers(fresh);
		return am(t -> fresh.getSessionTimeSheetsMap(t.getItem1(), session.getId()));
	}

	static List<PackingStaffTimesheet> stored(Predicate<PackingStaffTimesheet> which)
	{
		return stored().stream().filter(which).toList();
	}

	static Predicate<PackingStaffTimesheet> of(PackingStaff staff, int station)
	{
		// Matches by staff number rather than UUID, plus station; getStaffId returns an object
		// here, so it is compared with equals.
		return ts -> staff.getStaffId().equals(ts.getStaffMemberNumber()) && ts.getStationNumber() == station;
	}

	@Test
	@Order(1)
	void clockInOpensATimesheetAndClosesTheOneAtAnotherStation() throws Exception
	{
		// Clocking in at station 1, then at station 2 a minute later, must close the first sheet
		// at the second sheet's start.
		assertEquals("success", send("CreateTimesheetRequestListener", message("staffIds", List.of(packer.getId().toString()), "stationNumber", 1, "startTime", clockedIn.toString())));
		assertEquals("success", send("CreateTimesheetRequestListener", message("staffIds", List.of(packer.getId().toString()), "stationNumber", 2, "startTime", moved.toString())));
		PackingStaffTimesheet first = stored(of(packer, 1)).getFirst();
		assertTrue(clockedIn.isEqual(first.getStartDateTime()));
		assertTrue(moved.isEqual(first.getEndDateTime()));
		PackingStaffTimesheet second = stored(of(packer, 2)).getFirst();
		assertTrue(moved.isEqual(second.getStartDateTime()));
		// An open sheet carries an end date more than 300 days ahead rather than null.
		assertTrue(second.getEndDateTime().isAfter(OffsetDateTime.now().plusDays(300)));
		assertEquals(packer.getFullName(), second.getPackingStaffName());
		// clocking in again at the same station and instant, written in the shed's offset, opens nothing
		assertEquals("success", send("CreateTimesheetRequestListener", message("staffIds", List.of(packer.getId().toString()), "stationNumber", 2, "startTime", moved.withOffsetSameInstant(ZoneOffset.ofHours(2)).toString())));
		assertEquals(1, stored(of(packer, 2)).size());
	}

	@Test
	@Order(3)
	void missingTimesheetsAreMadeForTheUnallocatedAndTheImportedStaff() throws Exception
	{
		// Makes sure the unallocated member (-10111) exists before the missing jobs run.
		send("CreateUnallocatedStaff", message());
		// each run twice: the open session's timesheets of the first run cover it
		for (String createType : List.of("missingUnallocated", "missingUnallocated", "missingImportStaff", "missingImportStaff"))
		{
			assertEquals("success", send("CreateTimesheetRequestListener", message("createType", createType)));
		}
		for (int station = 1; station <= 3; station++)
		{
			int number = station;
			// The unallocated member gets exactly one sheet at each of stations 1 to 3, starting
			// when the session started, even after the second runs.
			List<PackingStaffTimesheet> unallocated = stored(ts -> ts.getStaffMemberNumber() == -10111 && ts.getStationNumber() == number);
			assertEquals(1, unallocated.size());
			assertTrue(session.getStartDate().isEqual(unallocated.getFirst().getStartDateTime()));
		}
		// importedPacker gets one sheet at its starting station 3.
		assertEquals(1, stored(of(importedPacker, 3)).size());
	}

	@Test
	@Order(2)
	void aMeasurementCountsForTheStaffAtItsStation() throws Exception
	{
		// A waste unit with count 3 and 2.5 kg at station 2.
		Map<String, Object> unit = Map.of("createdDate", OffsetDateTime.now().toString(), "stationNumber", 2, "waste", true, "count", 3, "kgs", 2.5);
		// The staff count goes on to "SessionUpdate" as a session action, so the watcher is set
		// before sending.
		var counted = next("SessionUpdate", (PackingSessionIdentifiableAction<?> a) -> a.getServerMessage().getPackingSessionId().equals(session.getId()));
		assertEquals("success", send("AddMeasurementGetStaffCount", message("stationNumber", 2, "packingMeasurementUnit", unit)));
		PackingSessionIdentifiableAction<?> forSession = counted.await();
		assertEquals(SessionAction.AddMeasurementUnitToSessionAction, forSession.getSessionAction());
		UWEServerMessage out = forSession.getServerMessage();
		// This runs at order 2, before the unallocated member has sheets, so packer is the only
		// one at station 2 and the count is 1.
		assertEquals(1, out.getData().get("staffCount"));
		assertEquals(Set.of(packer.getStaffId()), out.getData().get("involvedStaffIds"));

		// A second, separate request books the unit on the member's station sheet, whose waste
		// result then counts 3 units.
		StaffIdentifiableAction<?> add = new StaffIdentifiableAction<>(message("stationNumber", 2, "staffNumber", packer.getStaffId(), "packingMeasurementUnit", unit));
		add.setStaffAction(StaffAction.AddMeasurementUnitToStaffStationAction);
		assertEquals("success", send("StaffUpdate", add));
		assertEquals(3, stored(of(packer, 2)).getFirst().getWasteResult().getUnitCount());
	}

	@Test
	@Order(4)
	@SuppressWarnings("unchecked")
	void theCalendarIsFed() throws Exception
	{
		// The station-2 sheet from the clock-in, still open.
		PackingStaffTimesheet sheet = stored(of(packer, 2)).getFirst();
		var web = web("sessionTimesheets");
		assertEquals("success", send("StaffTimeSheetsListDataFetch", message("scaleOrBarcode", "Scale")));
		StaffTimesheetDTO event = ((List<StaffTimesheetDTO>) web.await().getData().get("data")).stream().filter(dto -> dto.getId().equals(sheet.getId().toString())).findFirst().orElseThrow();
		// resourceId is the station number as text, which ties the event to the resource rows
		// fetched below.
		assertEquals("2", event.getResourceId());
		assertEquals(packer.getFullName(), event.getTitle());
		assertEquals("var(--wa-color-warning-fill-quiet)", event.getBackgroundColor());

		web = web("sessionTimesheetsResources");
		assertEquals("success", send("StaffTimeSheetsResourcesListDataFetch", message()));
		List<SessionTimeSheetResourceDTO> rows = (List<SessionTimeSheetResourceDTO>) web.await().getData().get("data");
		// One resource per station in number order, grouped by line name, with titles padded to
		// three digits: station 1 becomes "Station 001".
		assertEquals(List.of("1", "2", "3"), rows.stream().map(SessionTimeSheetResourceDTO::getId).toList());
		assertEquals("Line A", rows.getFirst().getGroupName());
		assertEquals("Station 001", rows.getFirst().getTitle());

		web = web("sessionTimesheetsOptions");
		assertEquals("success", send("StaffTimeSheetOptionsToWeb", message()));
		FullCalendarDynamicOptionsDTO options = (FullCalendarDynamicOptionsDTO) web.await().getData().get("data");
		// The calendar's valid range starts on the session's planning date.
		assertEquals(session.getPlanningDate().toLocalDate(), options.getValidRange().getStart());

		web = web("staff-timesheet-by-id");
		assertEquals("success", send("StaffTimeSheetToWeb", message("timeSheetId", sheet.getId().toString())));
		UWEServerMessage byId = web.await();
		assertTrue(byId.isSuccess());
		assertEquals(sheet.getId().toString(), ((StaffTimesheetDTO) byId.getData().get("data")).getId());

		web = web("sessionTimesheetsAdd");
		// Sending a sheet back to the calendar echoes data that contains its id.
		assertEquals("success", send("AddTimeSheetToCalendarListener", message("timeSheet", sheet)));
		assertTrue(web.await().getData().get("data").toString().contains(sheet.getId().toString()));
	}

	@Test
	@Order(5)
	void updateTimesheetSavesItsNewTimes() throws Exception
	{
		PackingStaffTimesheet sheet = stored(of(packer, 2)).getFirst();
		OffsetDateTime end = OffsetDateTime.now().plusHours(4).truncatedTo(ChronoUnit.SECONDS);
		var edit = web("sessionTimesheetsEdit");
		// Only the end time is sent, and the waste count of 3 from order 2 survives the edit.
		assertEquals("success", send("UpdateTimesheetRequestListener", message("timeSheetId", sheet.getId().toString(), "staffNumber", packer.getStaffId(), "endTime", end.toString())));
		assertTrue(edit.await().getData().get("data").toString().contains(sheet.getId().toString()));
		assertTrue(end.isEqual(stored(of(packer, 2)).getFirst().getEndDateTime()));
		assertEquals(3, stored(of(packer, 2)).getFirst().getWasteResult().getUnitCount());

		// Without a timeSheetId the listener fails with its own message.
		assertEquals("UpdateTimesheetRequestListener - Invalid timesheet ID", send("UpdateTimesheetRequestListener", message("staffNumber", packer.getStaffId())));
	}

	@Test
	@Order(6)
	void deleteTimesheetRemovesIt() throws Exception
	{
		PackingStaffTimesheet sheet = stored(of(packer, 1)).getFirst();
		var deleted = web("sessionTimesheetsDelete");
		// Here staffNumber is sent as text, unlike in the update above.
		assertEquals("success", send("DeleteTimesheetRequestListener", message("timeSheetId", sheet.getId().toString(), "staffNumber", packer.getStaffId().toString())));
		assertTrue(deleted.await().getData().get("data").toString().contains(sheet.getId().toString()));
		// Only the station-1 sheet goes; the station-2 sheet stays.
		assertTrue(stored(of(packer, 1)).isEmpty());
		assertEquals(1, stored(of(packer, 2)).size());

		assertEquals("DeleteTimesheetRequestListener - Staff timesheet not found",
		             send("DeleteTimesheetRequestListener", message("timeSheetId", UUID.randomUUID().toString(), "staffNumber", packer.getStaffId().toString())));
	}

	@Test
	@Order(7)
	void deleteStationTimesheetsRemovesThatStationsOnly() throws Exception
	{
		// Removes every sheet at station 3, both the unallocated member's and importedPacker's,
		// leaving the unallocated member's sheets at stations 1 and 2.
		assertEquals("success", send("DeleteStationTimesheetRequestListener", message("stationNumber", 3)));
		assertTrue(stored(ts -> ts.getStationNumber() == 3).isEmpty());
		assertEquals(1, stored(of(packer, 2)).size());
		assertEquals(2, stored(ts -> ts.getStaffMemberNumber() == -10111).size());
	}

	@Test
	@Order(8)
	void clearAllTimesheetsEmptiesTheSessionAndTellsTheCalendarOfEach() throws Exception
	{
		UUID unknown = UUID.randomUUID();
		// An unknown session id fails at lookup and clears nothing, which the id comparison below
		// depends on.
		assertEquals("ClearAllTimesheetsRequestListener - No arrangement.arrangement with id " + unknown,
		             send("ClearAllTimesheetsRequestListener", message().setPackingSessionId(unknown)));
		// Ids are taken before clearing so they can be compared with those the calendar is told
		// about.
		List<String> ids = stored().stream().map(ts -> ts.getId().toString()).toList();
		// A concurrent set, since the watcher adds to it on event-bus threads while the test
		// thread reads it.
		Set<String> told = ConcurrentHashMap.newKeySet();
		var calendar = watch("DataToWebClient", (UWEServerMessage m) -> {
			if ("sessionTimesheetsDelete".equals(m.getData().get("listener-name")))
			{
				// Pulls an id out of the data's string form; the greedy leading .* makes it the
				// last "id" field in that text.
				told.add(m.getData().get("data").toString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"));
			}
		});
		assertEquals("success", send("ClearAllTimesheetsRequestListener", message()));
		assertTrue(stored().isEmpty());
		// Delete notices may arrive after the reply, so this waits up to 50 times at 100 ms, about
		// five seconds, for one notice per sheet.
		for (int tries = 0; told.size() < ids.size() && tries < 50; tries++)
		{
			Thread.sleep(100);
		}
		unwatch(calendar);
		// One notice for each cleared sheet, no more and no fewer.
		assertEquals(Set.copyOf(ids), told);
		IStaffTimesheetService<?> store = IGuiceContext.get(IStaffTimesheetService.class);
		// The program's own timesheet service also reports the session empty.
		assertTrue(am(t -> store.getSessionTimeSheetsForSession(t.getItem1(), session.getId())).isEmpty());
	}
}
