/*
 * Tests the flow where staff tags are sent to the graders' registers. Server 1 of StaffFixture's
 * shed is pointed at one end of a socat pseudo-terminal pair, and the test reads and answers
 * frames on the other end. A virtual thread splits what the server writes into frames ending in
 * '#', which the test takes from a queue with a timeout. A register's UID answer is written back,
 * and the test polls the store until the staff member holds a checksum for grader 1. The fixture
 * is started once before all tests and its staff disabled after all of them.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.server.services.IStaffService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.staff.server.StaffFixture.*;

/**
 * Staff tags to the graders' registers and the registers' answers, with server 1 of the
 * fixture's shed played on a socat pseudo-terminal pair.
 */
class GraderRegisterJobsTest
{
	/**
	 * One generator shared by every test.
	 */
	private static final Random random = new Random();

	@BeforeAll
	static void start()
	{
		StaffFixture.start();
	}

	/**
	 * A staff member with tag C0FFEE01, numbered with the four digits that the register frames carry.
	 */
	static PackingStaff tagged() throws Exception
	{
		// The number is drawn from 1000 to 9999, so String.format("%04d") always yields exactly
		// four digits for the frames.
		int number = 1000 + random.nextInt(9000);
		// The fixture's suffix is part of the last name, which keeps this run's staff apart.
		send("CreateStaff", message("staffId", number, "firstName", "Reg", "lastName", "Tag" + suffix, "rfid", 0xC0FFEE01));
		IStaffService<?> register = IGuiceContext.get(IStaffService.class);
		return am(t -> register.getStaff(t.getItem1(), number));
	}

	@AfterAll
	static void stop()
	{
		StaffFixture.disableStaff();
	}

	@Test
	void setAllMissingStaffSendsTheSelectedStaffToEachMissingGrader() throws Exception
	{
		PackingStaff tagged = tagged();
		int number = tagged.getStaffId();
		// socat prints the path of each pseudo-terminal it opens on stderr, so the loop reads
		// lines until it has both paths.
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
		try
		{
			BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
			List<String> ends = new ArrayList<>();
			while (ends.size() < 2)
			{
				Matcher found = Pattern.compile("PTY is (\\S+)").matcher(log.readLine());
				if (found.find())
				{
					ends.add(found.group(1));
				}
			}
			// The system property maps the fixture's COM port to the first end, so the server
			// opens it when started.
			System.setProperty("cerial.port." + comPort, ends.get(0));
			BlockingQueue<String> frames = new LinkedBlockingQueue<>();
			// The test plays the grader on the second end, reading the server's frames and writing
			// answers through separate streams.
			FileInputStream grader = new FileInputStream(ends.get(1));
			FileOutputStream answer = new FileOutputStream(ends.get(1));
			Thread.ofVirtual().start(() -> {
				StringBuilder frame = new StringBuilder();
				try
				{
					for (int c; (c = grader.read()) >= 0; )
					{
						// CR and LF are dropped, and '#' closes a frame that is queued with the
						// '#' kept.
						frame.append(c == '\r' || c == '\n' ? "" : (char) c);
						if (c == '#')
						{
							frames.add(frame.toString());
							frame.setLength(0);
						}
					}
				}
				catch (IOException ignored)
				{
				}
			});
			Server server = shed.getServer(1);
			UWEServerMessage servers = new UWEServerMessage();
			servers.getData().put("servers", List.of(server));
			// The port is registered and the server started, each expected to answer "success",
			// before any staff is sent.
			assertEquals("success", send("RegisterComPort", servers));
			assertEquals("success", send("StartServer", server));

			assertEquals("success", send("SetAllMissingStaff", message("selectedStaff", List.of(Map.of("staffId", number)))));
			// The expected frame body: the staff number in four digits, FFEE01, the staff member's
			// short name, and the closing '#'.
			String registered = String.format("%04d", number) + "FFEE01" + tagged.getShortName() + "#";
			assertEquals("*SSN001" + registered, frames.poll(20, TimeUnit.SECONDS));
			// Answering the first frame with a UID frame for the same staff number is what lets
			// the second frame, prefixed *SSN002, follow.
			answer.write(("*UID001" + String.format("%04d", number) + "FFEE01#\r\n").getBytes());
			assertEquals("*SSN002" + registered, frames.poll(20, TimeUnit.SECONDS));
			send("StopServer", server);
			// the register's answer is stored on the staff member for its grader (the shed is the planned session's)
			IStaffService<?> register = IGuiceContext.get(IStaffService.class);
			// The answer is stored asynchronously, so the test polls up to 100 times at 100 ms,
			// about ten seconds in all.
			for (int tries = 0; !am(t -> register.getStaff(t.getItem1(), number)).hasChecksum(1) && tries < 100; tries++)
			{
				Thread.sleep(100);
			}
			// After the run, grader 1 holds checksum 100 and the missing-graders count is 1.
			assertEquals(Map.of(1, 100), StaffJobsTest.stored(number).getGraderChecksums());
			assertEquals(1, StaffJobsTest.stored(number).getMissingGraders());
		}
		finally
		{
			socat.destroy();
		}
	}

	@Test
	void aRegistersAnswerOnAPortOfNoServerIsRefused() throws Exception
	{
		int number = tagged().getStaffId();
		UIDSecondMessageAcknowledge answer = new UIDSecondMessageAcknowledge();
		// The answer is built by parsing a UID frame in the same form the register would send.
		answer.deconstructMessage("*UID002" + String.format("%04d", number) + "FFEE01#");
		// comPort + 1 is a port that no server of the fixture uses, so the listener answers with
		// the not-found message.
		assertEquals("UIDListener - Server not found for COM port", send("UIDListener", message("message", answer, "comPort", comPort + 1)));
	}
}
