/*
 * Tests which graders a pack instruction, a block and a staff member report as missing their
 * checksum, against a shed read back from JSON and a session with one intake station. The count
 * each object keeps is checked to follow its latest lookup, including the case with no shed.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaff;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class MissingGraderChecksumTest
{
	/**
	 * Against the shed's graders as stored, a pack instruction lists the enabled graders whose
	 * checksum is missing or stale, skipping intake stations; a block lists only intake graders; a
	 * staff member counts a grader as done only at 100.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void missingGraders() throws Exception
	{
		Server server = new Server().setServerNumber(1);
		for (int graderNumber = 1; graderNumber <= 4; graderNumber++)
		{
			// Graders 1 to 3 are enabled; grader 4 is not.
			Grader grader = new Grader().setGraderNumber(graderNumber).setEnabled(graderNumber != 4);
			grader.setId(UUID.randomUUID());
			server.addGrader(grader, null);
		}
		PackingShed<?> shed = new PackingShed().setName("Shed");
		shed.getServers().add(server);
		ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
		// The checks run on the shed as read back from JSON.
		PackingShed<?> stored = mapper.readValue(mapper.writeValueAsBytes(shed), PackingShed.class);
		assertEquals(List.of(1, 2, 3, 4), stored.getAllGraders().stream().map(Grader::getGraderNumber).toList());

		// grader 3 weighs at station 2, an intake station of Line 1
		PackingSession<?> session = new PackingSession();
		SessionLine line = new SessionLine().setId(UUID.randomUUID()).setName("Line 1");
		session.addLine(line);
		line.addStation(new Station<>().setIntake(true).setStationNumber(2), session);

		PackInstruction pi = new PackInstruction().setId(UUID.randomUUID()).setName("Blue").setChecksum(1234);
		// Grader 1 holds the current checksum 1234, grader 2 a stale 999 and grader 3 none. Grader
		// 3 is left out as an intake grader and grader 4 as disabled, so only grader 2 is missing.
		pi.addGraderChecksum(1, 1234).addGraderChecksum(2, 999);
		assertEquals(List.of(2), pi.getMissingGraderInformation(stored, session).stream().map(Grader::getGraderNumber).toList());
		assertEquals(1, pi.getMissingGraders());

		Block block = new Block().setChecksum(55);
		// Called for its effect. The result is read back below from the block's kept list.
		block.getMissingGraderInformation(stored, session);
		assertEquals(1, block.getMissingGraders());
		assertEquals("Line 1", block.getMissingGraderInformation().get(0).getLineName());
		assertEquals(3, block.getMissingGraderInformation().get(0).getGraderNumber());

		// Grader 1 at 100 is done, while grader 2 at 0 and grader 3 without an entry are missing.
		// The staff lookup takes no session, so intake grader 3 is listed too; grader 4 is
		// disabled.
		PackingStaff staff = new PackingStaff().setStaffId(42).setRfid(0xABCDEF).addGraderChecksum(1, 100).addGraderChecksum(2, 0);
		assertEquals(List.of(2, 3), staff.getMissingGraderInformation(stored).stream().map(Grader::getGraderNumber).toList());

		// without a shed nothing is reported
		assertTrue(pi.getMissingGraderInformation(null, session).isEmpty());
		// The count follows the latest call, so it falls from 1 to 0.
		assertEquals(0, pi.getMissingGraders());
	}
}
