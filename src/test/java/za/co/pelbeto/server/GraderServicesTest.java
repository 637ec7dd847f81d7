/*
 * Checks server and grader records for a farm. A server's port type is looked up through its
 * stored connection, graders are created, attached, updated and found by number, and a grader's
 * checksum is recorded on a pack instruction group.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.server.services.IGraderService;
import za.co.pelbeto.server.services.IServerService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;

class GraderServicesTest
{
	private final IServerService<?> servers = IGuiceContext.get(IServerService.class);
	private final IGraderService<?> graders = IGuiceContext.get(IGraderService.class);

	/**
	 * A server on a COM port of its own, recorded as the serial framework records it.
	 */
	private static Server server(int port)
	{
		ComPortConnection<?> connection = new ComPortConnection<>();
		connection.setComPort(port).setComPortType(ComPortType.Server);
		ICerialMasterService<?> cerial = IGuiceContext.get(ICerialMasterService.class);
		// The connection is stored first, so a type lookup by port has a record to find. Every
		// server made here is number 1.
		call((s, system, token) -> cerial.addOrUpdateConnection(s, connection, system, token));
		return new Server().setServerNumber(1).setConnection(connection);
	}

	@Test
	void comPortTypeOfAServerAndItsGradersAreFound()
	{
		Farm<?> farm = newFarm();
		// A port drawn from 20000 to 59999 for each run. 70000 plus that port lies above the
		// range, so this test never registers it.
		int port = ThreadLocalRandom.current().nextInt(20000, 60000);
		Server server = server(port);
		assertEquals(ComPortType.Server, call((s, system, token) -> servers.getTypeForComPort(s, farm, port, system, token)));
		// a port nothing registered has no type
		assertNull(call((s, system, token) -> servers.getTypeForComPort(s, farm, 70000 + port, system, token)));

		PackingShed<?> shed = new PackingShed<>().setName("Shed");
		// Creates grader number 4 under the shed named Shed; this shed has no id and is not on the
		// farm.
		Grader grader = call((s, system, token) -> graders.createGrader(s, farm.getName(), farm, "Shed", shed, server, 4, new Grader(), system, token));
		// Attaching puts the very same grader object into the server's map under its number, as
		// assertSame checks.
		call((s, system, token) -> servers.addGrader(s, farm.getName(), farm, "Shed", shed, 1, server, grader, system, token));
		assertSame(grader, server.getGradersMap().get(4));
		// Lists the graders of this server by number: only 4.
		assertEquals(List.of(4), call((s, system, token) -> graders.getAllGraders(s, farm, server, system, token)).stream().map(Grader::getGraderNumber).toList());
	}

	@Test
	void graderIsUpdatedFoundAndTakesChecksums()
	{
		Farm<?> farm = newFarm();
		Server server = server(ThreadLocalRandom.current().nextInt(20000, 60000));
		// A random grader number from 1000 to 999999. Its negative is never stored, so findGrader
		// with it gives null.
		int number = ThreadLocalRandom.current().nextInt(1000, 1000000);
		PackingShed<?> shed = new PackingShed<>().setId(UUID.randomUUID()).setName("Shed");
		// This shed has an id and is added to the farm before the grader is created under it.
		farm.getPackingSheds().add(shed);
		Grader grader = new Grader();
		grader.setSerial("S-1");
		call((s, system, token) -> graders.createGrader(s, farm.getName(), farm, "Shed", shed, server, number, grader, system, token));
		grader.setStandardWeight1(2.5);
		call((s, system, token) -> graders.updateGrader(s, farm.getName(), farm, "Shed", shed, server, number, grader, system, token));

		Grader found = call((s, system, token) -> graders.findGrader(s, farm.getName(), farm, "Shed", shed, server, number, system, token));
		// The found grader keeps its id and number, the updated standard weight and the serial
		// given at creation.
		assertEquals(List.of(grader.getId(), number, 2.5, "S-1"), List.of(found.getId(), found.getGraderNumber(), found.getStandardWeight1(), found.getSerial()));
		// a grader number nothing stored is not found
		assertNull(call((s, system, token) -> graders.findGrader(s, farm.getName(), farm, "Shed", shed, server, -number, system, token)));

		PackInstructionGroup group = new PackInstructionGroup();
		// Records 77 on the group under the grader's number, and nothing else ends up in the
		// group's checksum map.
		call((s, system, token) -> graders.addPackGroupChecksum(s, farm, found, group, 77, system, token));
		assertEquals(Map.of(number, 77), group.getGraderChecksums());
	}
}
