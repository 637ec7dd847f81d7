/*
 * Drives the program's COM port handling end to end over the Vert.x event bus. Servers are
 * registered and started by request, frames go out through MultiTimedComPortSender, and a
 * GraderPty stands in as the grader, reading each frame and writing the answer. Each test opens
 * its own pseudo-terminal on its own port number, from 71 to 80, so its entries stay apart in the
 * static maps of ComPortQueueLoader, MultiTimedComPortSender and ComPortConnection, which every
 * test shares. Results are checked on the wire and in the event bus bodies GraderPty records,
 * which predicates pick out by server number, session id or frame identity.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.abstractions.RxMessage;
import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.graders.ClearStatistics;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.graders.ResetGrader;
import za.co.pelbeto.messaging.client.graders.VerifyFileInformation;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.pelbeto.messaging.client.packinstructions.SetPackInstructionImages;
import za.co.pelbeto.messaging.client.packinstructions.SetStandardizedWeights;
import za.co.pelbeto.messaging.client.staff.SaveStaffToRegisterMessage;
import za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;
import za.co.pelbeto.messaging.server.services.IServerCraftService;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.messaging.server.GraderPty.*;

/**
 * The grader port jobs from the start: register, start and stop a server's COM port, retry, and the
 * frames that go out to a grader played on a pseudo-terminal and come back from it.
 */
class GraderPortJobsTest
{
	@Test
	void registerComPort() throws Exception
	{
		// register sends both servers in one RegisterComPort request. The reply is the string
		// success, or an error's message, because request turns a failure into its text.
		assertEquals("success", register(server(171, 71, 1, 2), server(172, 72, 3)));
		// Registering maps each port to its server number, here COM71 to server 171, and creates a
		// sender keyed by port, which is checked next for COM72.
		assertEquals(171, ComPortQueueLoader.getComPortToServerNumber().get(71));
		assertTrue(MultiTimedComPortSender.getInstance().getSenders().containsKey(72));
		// the record is kept: found again by its port
		IServerCraftService<?> craft = IGuiceContext.get(IServerCraftService.class);
		// Looks the connection up by type and port inside a transaction; a stored record has an
		// id.
		ComPortConnection<?> found = call(t -> craft.findConnection(t.getItem1(), ComPortType.Server, 71, t.getItem3(), t.getItem4()));
		assertNotNull(found.getId());
		// a server already on its port is passed over, the next one is still registered
		assertEquals("success", register(server(171, 71, 1, 2), server(173, 73, 4)));
		assertEquals(173, ComPortQueueLoader.getComPortToServerNumber().get(73));
	}

	@Test
	void startAndStopServer() throws Exception
	{
		// try-with-resources destroys the socat pair at the end, even when an assertion fails.
		try (GraderPty grader = new GraderPty(74))
		{
			Server server = server(174, 74, 1);
			register(server);
			assertEquals("success", request("StartServer", server));
			// StartServer opens the pty end that GraderPty put in cerial.port.74.
			assertTrue(ComPortConnection.PORT_CONNECTIONS.get(74).getConnectionPort().isOpen());
			// The start is announced as a FarmUpdate carrying server 174 and Running. sent waits
			// up to 20 s and gives null when nothing matches, so assertNotNull fails then.
			assertNotNull(sent("FarmUpdate", (FarmIdentifiableAction<?> a) -> status(a, 174, ComPortStatus.Running)));

			assertEquals("success", request("StopServer", server));
			// Stopping undoes both registration and start: the open connection, the sender and the
			// port-to-server mapping are all gone.
			assertFalse(ComPortConnection.PORT_CONNECTIONS.containsKey(74));
			assertFalse(MultiTimedComPortSender.getInstance().getSenders().containsKey(74));
			assertNull(ComPortQueueLoader.getComPortToServerNumber().get(74));
			assertNotNull(sent("FarmUpdate", (FarmIdentifiableAction<?> a) -> status(a, 174, ComPortStatus.Offline)));
		}
	}

	@Test
	void statisticsSweepWhileTheSessionIsStarted() throws Exception
	{
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		Farm<?> farm = call(t -> farms.createFarm(t.getItem1(), "farm-" + UUID.randomUUID(), t.getItem3(), t.getItem4()));
		PackingShed<?> shed = call(t -> sheds.createPackshed(t.getItem1(), farm.getId(), "Shed", new PackingShed<>().setName("Shed"), t.getItem3(), t.getItem4()));
		// The created farm may not list the new shed yet. It is added so the session planned below
		// finds the shed and its server.
		if (farm.getPackingShed(shed.getId()) == null)
		{
			farm.getPackingSheds().add(shed);
		}
		// the shed's server on COM79, without timings of its own: grader 1 is polled, grader 2 is disabled
		Server server = server(179, 79, 1, 2);
		server.getGradersMap().get(2).setEnabled(false);
		server.setProperties(null);
		shed.getServers().add(server);
		// the sweep stops at a port that the shed does not know: the other tests' ports are set aside
		Map<Integer, ComPortConnection<?>> others = new HashMap<>(ComPortConnection.PORT_CONNECTIONS);
		ComPortConnection.PORT_CONNECTIONS.clear();
		try (GraderPty grader = new GraderPty(79))
		{
			register(server);
			request("StartServer", server);
			PackingSession<?> packing = call(t -> sessions.planNewSession(t.getItem1(), farm.getName(), farm, "Shed", shed, "Sweep", null, t.getItem3(), t.getItem4()));
			// starting the session starts the sweep
			call(t -> sessions.startNewSession(t.getItem1(), farm.getName(), farm, "Shed", "Sweep", packing, t.getItem3(), t.getItem4()));
			// The statistics answer for grader 1. The first thirteen characters read back as
			// product 0 total 12.5 and count 3, four zero groups follow, and the last group reads
			// as waste total 1.25 and count 1, as the assertion below shows.
			String statistics = "*XST001" + "0012.50000003" + "0000.00000000".repeat(4) + "0001.25000001#";
			// Only grader 1 is polled because grader 2 is disabled. In every frame of these tests,
			// the three digits after the command are the grader number.
			assertEquals("*GST00100#", grader.next());
			grader.write(statistics);
			// The answer reaches the session as an XstReceived update. Matching on the session id
			// skips updates left over from other sessions.
			PackingSessionIdentifiableAction<?> xst = sent("SessionUpdate", (PackingSessionIdentifiableAction<?> a) -> a.getSessionAction() == SessionAction.XstReceived
			                                                                                                            && packing.getId().equals(a.getServerMessage().getPackingSessionId()));
			GetProductionStatisticsAcknowledgeImpl read = (GetProductionStatisticsAcknowledgeImpl) xst.getServerMessage().getData().get("message");
			assertEquals(List.of(12.5, 3, 1.25, 1), List.of(read.getProduct0Total(), read.getProduct0Count(), read.getWasteTotal(), read.getWasteCount()));
			// the next cycle asks again, until the sweep is stopped
			assertEquals("*GST00100#", grader.next());
			grader.write(statistics);
			assertEquals("success", request("RequestGSTStopTaskGroup", new UWEServerMessage()));
			// After the stop, frames that still arrive within 8 s are answered. Up to two are
			// allowed for cycles already under way: more is 0, then 1, and a third frame finds 2
			// and fails. The loop ends once 8 s pass with no frame.
			for (int more = 0; grader.next(8) != null; more++)
			{
				grader.write(statistics);
				assertTrue(more < 2, "the sweep goes on after it was stopped");
			}
			// the server moves to COM80 (COM79 is disconnected): the next sweep polls it there
			try (GraderPty moved = new GraderPty(80))
			{
				Server there = server(179, 80, 1, 2);
				there.getGradersMap().get(2).setEnabled(false);
				there.setProperties(null);
				register(there);
				request("StartServer", there);
				// Replaces the server in the shed's list at the same index, so the restarted sweep
				// reads server 179 with its COM80 connection.
				shed.getServers().set(shed.getServers().indexOf(server), there);
				assertEquals("success", request("RequestGSTStartTaskGroup", new UWEServerMessage()));
				assertEquals("*GST00100#", moved.next());
				// The sweep is stopped before this poll is answered, so it does not keep polling
				// COM80 after the block ends.
				request("RequestGSTStopTaskGroup", new UWEServerMessage());
				moved.write(statistics);
			}
		}
		finally
		{
			// Puts the set-aside connections back however the test ends, so later tests in the run
			// still find their ports.
			ComPortConnection.PORT_CONNECTIONS.putAll(others);
		}
	}

	@Test
	void retryTaskGroup() throws Exception
	{
		try (GraderPty grader = new GraderPty(75))
		{
			Server server = server(175, 75, 1);
			register(server);
			// the port is not open yet: the frame fails
			ResetGrader reset = new ResetGrader();
			reset.setGraderNumber(1);
			// Sent before StartServer, so there is no open port to write to, and the frame ends
			// errored after its retry.
			send(75, reset);
			await(reset::isErrored);

			request("StartServer", server);
			// send, not request, so no reply is awaited. RetryTaskGroup makes the sender try the
			// errored frame again, this time on the open port.
			VertXPreStartup.getVertx().eventBus().send("RetryTaskGroup", new UWEServerMessage());
			assertEquals("*RST00100#", grader.next());
			grader.write("*ACK00115#");
			// The acknowledgement from grader 1 completes the reset and marks it received.
			await(reset::isCompleted);
			assertTrue(reset.isReceived());
		}
	}

	@Test
	void receivedFramesAndStatus() throws Exception
	{
		try (GraderPty grader = new GraderPty(76))
		{
			Server server = server(176, 76, 1);
			register(server);
			request("StartServer", server);
			// Starting the server also publishes a status change that carries the server number
			// and the new status as text.
			UWEServerMessage status = sent("ComPortStatusUpdate", (UWEServerMessage m) -> Integer.valueOf(176).equals(m.getData().get("serverNumber")));
			assertEquals("Running", status.getData().get("newStatus"));

			// the receiver rejects a frame with characters a grader never sends and publishes the next one
			grader.write("*XST001 bad#");
			grader.write("*XST0010012.500000030000.00000000#");
			// Received frames are published with the port number and " ||" in front. The exact
			// comparison below shows that nothing of the rejected frame joined the good one.
			UWEServerMessage received = sent("MessageReceived", (UWEServerMessage m) -> m.getData().get("messageParts").toString().startsWith("76 ||"));
			assertEquals("76 ||*XST0010012.500000030000.00000000#", received.getData().get("messageParts"));
		}
	}

	@Test
	void acknowledgementsRunOnTheirFrames() throws Exception
	{
		try (GraderPty grader = new GraderPty(77))
		{
			Server server = server(177, 77, 1, 2);
			register(server);
			request("StartServer", server);
			ClearStatistics<?> clear = new ClearStatistics<>();
			clear.setGraderNumber(1);
			VerifyFileInformation verify = new VerifyFileInformation().setImageChecksum(345);
			verify.setGraderNumber(1).setContentString1("0012");
			SavePackInstructionSingleCommand save = new SavePackInstructionSingleCommand().setExpectedChecksum(99);
			save.setGraderNumber(2).setContentString1("002").setContentString2("Blue");
			SaveStaffToRegisterMessage staff = new SaveStaffToRegisterMessage(100, 1.0, 3000, 1.0, 77, 177).setStaffNumber(42).setLast6HexDigits("A1B2C3").setStaffName("Doe, Jan");
			staff.setGraderNumber(2);
			// All four messages go in one group on COM77 and are sent one after another. Each
			// next() below expects the following frame once the one before it has been answered.
			send(77, clear, verify, save, staff);

			assertEquals("*CLS00100#", grader.next());
			grader.write("*ACK00204#");   // another grader's acknowledgement does not answer it
			grader.write("*ACK00104#");
			assertNotNull(sent("ClearStatisticsSuccess", (UWEServerMessage m) -> answers(m, clear)));
			// The clear-statistics acknowledgement also resets the station's running values. This
			// is published as a SessionUpdate that holds the same acknowledgement.
			assertNotNull(sent("SessionUpdate", (PackingSessionIdentifiableAction<?> a) -> a.getSessionAction() == SessionAction.ResetStationRunningValues
			                                                                              && answers(a.getServerMessage(), clear)));

			assertEquals("*GFI001070012#", grader.next());
			// The acknowledgement echoes the file content 0012 and ends with 345, the image
			// checksum the message was given.
			grader.write("*ACK001070012345#");
			assertNotNull(sent("VerifyFileInformation", (UWEServerMessage m) -> answers(m, verify)));

			assertEquals("*SPS00219002Blue#", grader.next());
			grader.write("*ACK00219000298#");
			// the grader's checksum is not the one expected: no success, and the save is sent again
			assertEquals("*SPS00219002Blue#", grader.next());
			assertFalse(save.isResponseAsExpected());
			// This answer ends in 99, the expected checksum, so the save succeeds. The success
			// event carries the save itself as its originating message.
			grader.write("*ACK00219000299#");
			assertNotNull(sent("SavePackInstructionSuccess", (UWEServerMessage m) -> m.getData().get("originatingMessage") == save));

			// Staff number 42 goes out as four digits, followed by the six hex digits and the name
			// as set.
			assertEquals("*SSN0020042A1B2C3Doe, Jan#", grader.next());
			// The grader answers with a UID frame instead of an ACK. Its event names the COM port,
			// and its second content string holds the hex digits.
			grader.write("*UID0020042A1B2C3#");
			UWEServerMessage uid = sent("UIDListener", (UWEServerMessage m) -> answers(m, staff));
			assertEquals(77, uid.getData().get("comPort"));
			assertEquals("A1B2C3", ((RxMessage<?>) uid.getData().get("message")).getContentString2());
		}
	}

	@Test
	void outgoingFrames() throws Exception
	{
		try (GraderPty grader = new GraderPty(78))
		{
			Server server = server(178, 78, 3);
			register(server);
			request("StartServer", server);
			RecallPackInstructions recall = new RecallPackInstructions().setProduct(0, 2, 2032).setProduct(1, 5, 32);
			recall.setGraderNumber(3);
			ResetGrader reset = new ResetGrader();
			reset.setGraderNumber(3);
			SetStandardizedWeights weights = new SetStandardizedWeights().setWeight1(1.5).setWeight2(2.0).setWeight3(3.0).setWeight4(4.0)
			                                                             .setWeight5(5.0).setWeight6(6.0).setWeight7(12.25);
			weights.setGraderNumber(3);
			SetPackInstructionImages images = new SetPackInstructionImages().setProduct(1).setIndexImageA(1).setIndexImageB(2).setIndexImageC(3);
			images.setGraderNumber(3);
			send(78, recall, reset, weights, images);

			// The second arguments of setProduct, 2 and 5, appear together as three digits each.
			// The third arguments, 2032 and 32, follow as four digits each, and unset places are
			// zeros.
			assertEquals("*RPI0030020050000000000" + "20320032000000000000#", grader.next());
			grader.write("*ACK00302#");
			assertNotNull(sent("SetScreenResponse", (UWEServerMessage m) -> m.getData().get("originatingMessage") == recall));
			assertEquals("*RST00300#", grader.next());
			grader.write("*ACK00315#");
			// Each weight appears as seven digits holding its value times a thousand: 1.5 as
			// 0001500 and 12.25 as 0012250. The frame ends in the literal CHKSUM.
			assertEquals("*STD003020001500000200000030000004000000500000060000012250CHKSUM#", grader.next());
			grader.write("*ACK00317#");
			// Matched by pattern, so any twelve digits are accepted before CHKSUM. Product 1
			// appears as two digits, and image indexes 1, 2 and 3 as four digits each, followed by
			// a zero group.
			assertTrue(grader.next().matches("\\*SPI003010001000200030000\\d{12}CHKSUM#"));
			grader.write("*ACK00327#");
			// Waits for the last answer to be taken in before checking every message.
			await(images::isCompleted);
			for (TxMessage<?, ?> message : List.of(recall, reset, weights, images))
			{
				assertTrue(message.isReceived(), message.getCommand() + " answered");
			}
			// The port's traffic is logged to cerial/COM78.log under the working directory, with
			// TX for frames sent and RX for frames received.
			String log = Files.readString(Path.of("cerial", "COM78.log"));
			assertTrue(log.contains("TX - Port 78 - Message: *RST00300#") && log.contains("RX - Port 78 - Message: *ACK00315#"));
		}
	}

	private static boolean status(FarmIdentifiableAction<?> action, int serverNumber, ComPortStatus status)
	{
		Map<String, Object> data = action.getServerMessage().getData();
		// Integer.valueOf(...).equals turns a missing serverNumber into plain false. The status is
		// compared by identity, as an enum constant.
		return Integer.valueOf(serverNumber).equals(data.get("serverNumber")) && status == data.get("comPortStatus");
	}

	/**
	 * Whether the message carries the acknowledgement of this frame.
	 */
	private static boolean answers(UWEServerMessage message, TxMessage<?, ?> sent)
	{
		// An identity comparison: the acknowledgement must point at this very frame object, not
		// merely an equal one.
		return message.getData().get("message") instanceof RxMessage<?> ack && ack.getTxMessage() == sent;
	}

	/**
	 * Sends the messages on the port's sender, one after another, as the program's senders do.
	 */
	private static void send(int comPort, TxMessage<?, ?>... messages)
	{
		for (TxMessage<?, ?> message : messages)
		{
			// Generates each frame before any of them is queued.
			message.generateMessage();
		}
		// One group, named Test COM plus the port. Config carries 1, 100 and 3000, the same
		// numbers server() sets as retry, delay in ms and timeout in ms.
		MultiTimedComPortSender.getInstance()
		                       .enqueueGroupsWithName("Test COM" + comPort, Map.of(comPort, new ArrayList<MessageSpec>(List.of(messages))), new Config(1, 100L, 3000L));
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Checks every 100 ms for up to 200 rounds, about 20 s, then asserts, so a condition that
		// never holds fails instead of hanging.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
