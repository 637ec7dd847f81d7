/*
 * Exercises the staff register end to end through the shared StaffFixture, which is started once
 * before all tests and disables the test staff once after them. Each test sends a named message
 * with send and checks the reply text, then reads the result back. Reads go either through the
 * register held in the Guice context (staff, all) or through a separately injected StaffService
 * (stored). Random staff numbers and the fixture's suffix keep the tests' members apart.
 * Asynchronous outcomes are awaited through the fixture's web and next listeners, which are
 * created before the message is sent.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.implementations.updates.UWE2024FarmStaffResourceItemUpdate;
import za.co.pelbeto.web.dto.StaffDTO;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.staff.server.StaffFixture.*;

/**
 * The staff register jobs from the program's start: create and import staff, list them to the web,
 * and the unallocated member.
 */
class StaffJobsTest
{
	/**
	 * Shared by newNumber and the tag test; it is unseeded, so numbers differ between runs.
	 */
	private static final Random random = new Random();

	@BeforeAll
	static void start()
	{
		StaffFixture.start();
	}

	@AfterAll
	static void stop()
	{
		StaffFixture.disableStaff();
	}

	static int newNumber()
	{
		// Yields 100000 to 899999, so a number keeps six digits and never clashes with the
		// negative unallocated number -10111.
		return 100000 + random.nextInt(800000);
	}

	static IStaffService<?> register()
	{
		return IGuiceContext.get(IStaffService.class);
	}

	static PackingStaff staff(int number)
	{
		// Null when no member has that number, which createStaffForAnUnknownFarmFails relies on.
		return am(t -> register().getStaff(t.getItem1(), number));
	}

	/**
	 * As stored: read by a register of its own, not from the program's memory.
	 */
	static PackingStaff stored(int number)
	{
		// A new instance with only its injected members filled, so any state kept by the context's
		// register is not consulted.
		StaffService fresh = new StaffService();
		IGuiceContext.instance().inject().injectMembers(fresh);
		return am(t -> fresh.getStaff(t.getItem1(), number));
	}

	static Set<PackingStaff> all()
	{
		return am(t -> register().getAllStaff(t.getItem1(), farm, t.getItem3(), t.getItem4()));
	}

	@Test
	void createStaffCreatesThenUpdatesTheMember() throws Exception
	{
		int number = newNumber();
		// The title Mrs is expected to set the gender to Female, and only the low three bytes of
		// the tag 0x1A2B3C4D, that is 2B3C4D, are expected in the hex form.
		assertEquals("success", send("CreateStaff", message("staffId", number, "title", "Mrs", "firstName", "Thandi", "lastName", "Job" + suffix, "rfid", 0x1A2B3C4D)));
		PackingStaff created = stored(number);
		assertEquals("Mrs Job" + suffix + ", Thandi (" + number + ")", created.getFullName());
		assertEquals("Female", created.getGender());
		assertEquals("2B3C4D", created.getRFIDHex());
		assertTrue(created.getEnabled());

		// The same staff number again updates the member in place: the new first name and station
		// apply, while the last name left out of this message keeps its earlier value.
		assertEquals("success", send("CreateStaff", message("staffId", number, "firstName", "Thandeka", "startingStationNumber", 2)));
		PackingStaff updated = stored(number);
		assertEquals(created.getId(), updated.getId());
		assertEquals("Thandeka", updated.getFirstName());
		assertEquals("Job" + suffix, updated.getLastName());
		assertEquals(2, updated.getStartingStationNumber());
		// Exactly one listed member with this number proves the second send did not add a
		// duplicate.
		assertEquals(1, all().stream().filter(s -> s.getStaffId() == number).count());
	}

	@Test
	void createStaffTakesTheTagFromItsOtherHolder() throws Exception
	{
		int holder = newNumber();
		int taker = newNumber();
		// The tag falls between 0x10000000 and 0x7FFFFFFE, so it stays positive and its hex string
		// always has eight digits, which keeps the comparison with getRfTagString exact.
		int tag = 0x10000000 + random.nextInt(0x6FFFFFFF);
		send("CreateStaff", message("staffId", holder, "firstName", "Old", "lastName", "Holder" + suffix, "rfid", tag));
		send("CreateStaff", message("staffId", taker, "firstName", "New", "lastName", "Holder" + suffix, "rfid", tag));
		// Assigning a held tag to another member clears it from the first one.
		assertNull(stored(holder).getRfTagString());
		assertEquals(Integer.toHexString(tag).toUpperCase(), stored(taker).getRfTagString());
	}

	@Test
	void createStaffForAnUnknownFarmFails() throws Exception
	{
		int number = newNumber();
		UUID unknown = UUID.randomUUID();
		// The failure comes back as the reply text, naming the missing farm id, and no member is
		// created.
		assertEquals("CreateStaff - No party.involvedparty with id " + unknown, send("CreateStaff", message("staffId", number).setFarmId(unknown)));
		assertNull(staff(number));
	}

	@Test
	void importStaffCreatesEachRowButTheUnallocatedOne() throws Exception
	{
		int number = newNumber();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook())
		{
			var sheet = workbook.createSheet("Sheet1");
			// The row numbered -10111 is the unallocated member's number and is expected to be
			// skipped, while the other row is created.
			String[][] rows = {{"Staff Id", "First Name", "Last Name"}, {"-10111", "Skipped", "Import" + suffix}, {String.valueOf(number), "Imported", "Import" + suffix}};
			for (int r = 0; r < rows.length; r++)
			{
				var row = sheet.createRow(r);
				for (int c = 0; c < 3; c++)
				{
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			workbook.write(bytes);
		}
		assertEquals("success", send("ImportStaff", message("base64Output", Base64.getEncoder().encodeToString(bytes.toByteArray()))));
		// The import can complete after its reply, so this polls up to 100 times at 100 ms, about
		// ten seconds. If the member still has not appeared by then, the read below fails.
		for (int tries = 0; staff(number) == null && tries < 100; tries++)
		{
			Thread.sleep(100);
		}
		assertEquals("Imported", stored(number).getFirstName());
		assertTrue(all().stream().noneMatch(s -> ("Import" + suffix).equals(s.getLastName()) && "Skipped".equals(s.getFirstName())));
	}

	@Test
	void deleteStaffDisablesTheMember() throws Exception
	{
		int number = newNumber();
		send("CreateStaff", message("staffId", number, "firstName", "Gone", "lastName", "Delete" + suffix));
		UUID id = staff(number).getId();
		// Delete is addressed by the member's UUID, not by the staff number.
		StaffIdentifiableAction<?> delete = new StaffIdentifiableAction<>(message()).addProperty("staffId", id.toString());
		delete.setStaffAction(StaffAction.DeleteStaff);
		assertEquals("success", send("StaffUpdate", delete));
		assertFalse(stored(number).getEnabled());
		// A deleted member is kept but disabled, so it drops out of the enabled list.
		assertTrue(am(t -> register().getStaffEnabled(t.getItem1())).stream().noneMatch(s -> s.getStaffId() == number));
	}

	@Test
	void resetAllStaffChecksumsMakesTheGradersMissingAgain() throws Exception
	{
		int number = newNumber();
		send("CreateStaff", message("staffId", number, "firstName", "Reset", "lastName", "Checksum" + suffix, "rfid", 0x77));
		PackingStaff member = staff(number);
		// Checksums of 100 for graders 1 and 2 are saved first, so the reset has something to
		// zero.
		member.addGraderChecksum(1, 100).addGraderChecksum(2, 100);
		am(t -> register().updateStaffMember(t.getItem1(), farm.getName(), farm, member.getUserName(), member, t.getItem3(), t.getItem4()));

		StaffIdentifiableAction<?> reset = new StaffIdentifiableAction<>(message("staffList", List.of(Map.of("id", member.getId().toString()))));
		reset.setStaffAction(StaffAction.ResetAllStaffChecksums);
		assertEquals("success", send("StaffUpdate", reset));
		// After the reset, each grader's checksum reads 0, not absent.
		assertEquals(Map.of(1, 0, 2, 0), stored(number).getGraderChecksums());
	}

	@Test
	void staffActionWithoutItsClassFails() throws Exception
	{
		StaffIdentifiableAction<?> clockIn = new StaffIdentifiableAction<>(message());
		clockIn.setStaffAction(StaffAction.ClockIn);
		// ClockIn has no configured action class, and the failure text is passed back as the
		// reply.
		assertEquals("StaffUpdate - java.lang.IllegalStateException: Action sent without a configured action specified for ClockIn", send("StaffUpdate", clockIn));
	}

	@Test
	void staffListGoesToTheWeb() throws Exception
	{
		int number = newNumber();
		send("CreateStaff", message("staffId", number, "firstName", "Listed", "lastName", "List" + suffix));
		for (String address : List.of("LoadStaffToWeb", "StaffDataFetch"))
		{
			// Both addresses are expected to answer on the LoadStaffToWeb channel, so that channel
			// is listened to on each pass, before sending.
			var web = web("LoadStaffToWeb");
			assertEquals("success", send(address, message()));
			UWEServerMessage out = web.await();
			assertTrue(out.isSuccess());
			assertEquals("socket-" + suffix, out.getSocketId());
			@SuppressWarnings("unchecked") List<StaffDTO> list = (List<StaffDTO>) out.getData().get("data");
			StaffDTO listed = list.stream().filter(dto -> dto.getStaffId() == number).findFirst().orElseThrow();
			assertEquals(staff(number).getId().toString(), listed.getId());
			assertEquals("Listed", listed.getFirstName());
			// The listed staff numbers must already be in ascending order.
			assertEquals(list.stream().map(StaffDTO::getStaffId).sorted().toList(), list.stream().map(StaffDTO::getStaffId).toList());
		}
	}

	@Test
	void unallocatedStaffIsMadeOnceAndPlanningIsAsked() throws Exception
	{
		// Running the create twice checks that the unallocated member is not duplicated, while
		// planning is requested each time.
		for (int twice = 0; twice < 2; twice++)
		{
			// Only PlanFirstSession messages for the fixture's farm are awaited.
			var plan = next("PlanFirstSession", (UWEServerMessage m) -> farm.getId().equals(m.getFarmId()));
			assertEquals("success", send("CreateUnallocatedStaff", message()));
			UWEServerMessage out = plan.await();
			assertEquals(-10111, out.getData().get("staffNumber"));
			assertTrue(out.getData().get("staff").toString().contains("\"lastName\":\"Unallocated\""));
		}
		assertEquals("Unallocated", am(t -> register().getNoStaffMember(t.getItem1())).getLastName());
		assertEquals(1, all().stream().filter(s -> s.getStaffId() == -10111).count());
	}

	@Test
	void farmStaffUpdateLinksAFarmToItsStaffItemOnce()
	{
		UWE2024FarmStaffResourceItemUpdate update = IGuiceContext.get(UWE2024FarmStaffResourceItemUpdate.class);
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		// A second farm with a unique name, so the update finds a farm that is not yet linked.
		Farm<?> other = am(t -> farms.createFarm(t.getItem1(), "farm-" + UUID.randomUUID(), t.getItem3(), t.getItem4()));
		// the fixture's farm stays the system's
		((IUWESystem) farms).setSystemFarmId(farm.getId());
		am(t -> enterprises.getEnterprise(t.getItem1(), BootConfigServer.applicationName).chain(enterprise -> update.update(t.getItem1(), enterprise)));
		// The cache entry is dropped so that the following read reflects what the update stored.
		am(t -> farms.removeCache(t.getItem1(), other.getId(), t.getItem3(), t.getItem4()));
		UUID item = am(t -> farms.getFarm(t.getItem1(), other.getId(), t.getItem3(), t.getItem4())).getStaffResourceItemId();
		assertNotNull(item);
		// a second run leaves the linked farm as it is
		am(t -> enterprises.getEnterprise(t.getItem1(), BootConfigServer.applicationName).chain(enterprise -> update.update(t.getItem1(), enterprise)));
		// The same item id after the rerun shows that a farm already linked is not relinked.
		assertEquals(item, am(t -> farms.getFarm(t.getItem1(), other.getId(), t.getItem3(), t.getItem4())).getStaffResourceItemId());
	}
}
