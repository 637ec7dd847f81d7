/*
 * Tests the scanner jobs over the real event bus, using the helpers of BarcodeShed. Each test
 * opens a pseudo-terminal pair and has the program open one end as a COM port through a request.
 * It then writes scanner frames on the other end and waits for the bodies the program sends on the
 * watched addresses. Each test uses its own port number, 81 to 85, because open connections stay
 * in the shared PORT_CONNECTIONS map. The last test sends frames and messages straight to the
 * listeners, without a port.
 */
package za.co.pelbeto.barcode.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.barcode.server.listeners.BarcodeDuplicateCheckListener;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IPackingShedService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.barcode.server.BarcodeShed.*;

/**
 * The scanner jobs from the start: register, start and delete a scanner port, and the scans of a
 * scanner played on a pseudo-terminal going through to a measurement unit of the packing session.
 */
class ScannerJobsTest
{
	/**
	 * A scanner on a socat pseudo-terminal pair: COM port N of the program opens one end (setting
	 * cerial.port.N), the scanner writes its frames on the other.
	 */
	static final class ScannerPty implements AutoCloseable
	{
		private final Process socat;
		private final FileOutputStream out;

		ScannerPty(int comPort) throws IOException
		{
			// With -d -d, socat logs the name of each pty it makes on stderr. The raw and echo=0
			// options pass frame bytes through unchanged and without echo.
			socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
			BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
			List<String> ends = new ArrayList<>();
			// Reads the log until both names are found: the first is for the program, the second
			// for the scanner.
			for (Matcher m; ends.size() < 2; )
			{
				if ((m = Pattern.compile("PTY is (\\S+)").matcher(log.readLine())).find())
				{
					ends.add(m.group(1));
				}
			}
			// Drains the rest of stderr so that socat is not held up by a full pipe.
			Thread.ofVirtual().start(() -> log.lines().forEach(line -> {}));
			// Set here, so a ScannerPty must be made before the request that opens its port.
			System.setProperty("cerial.port." + comPort, ends.get(0));
			out = new FileOutputStream(ends.get(1));
		}

		void scan(String frame) throws IOException
		{
			// A frame ends in '#' and CR LF, in ASCII.
			out.write((frame + "#\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}

		@Override
		public void close()
		{
			socat.destroy();
		}
	}

	/**
	 * Holds only the one data entry, with no farm, shed or session ids.
	 */
	private static UWEServerMessage data(String key, Object value)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.getData().put(key, value);
		return message;
	}

	@Test
	void registerScannerComPort() throws Exception
	{
		try (ScannerPty scanner = new ScannerPty(81))
		{
			assertEquals("success", request("RegisterScannerComPort", data("scanner", Map.of("comPort", 81))));
			assertTrue(ComPortConnection.PORT_CONNECTIONS.get(81).getConnectionPort().isOpen());
			// the connection is kept as a scanner's, and what the scanner reads is handed on
			ICerialMasterService<?> cerial = IGuiceContext.get(ICerialMasterService.class);
			IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
			// Finds the kept scanner connection under the enterprise, which is looked up first.
			assertNotNull(call(t -> enterprises.getEnterprise(t.getItem1(), "PelbeTo").chain(e -> cerial.getScannerPortConnection(t.getItem1(), 81, e))));
			String code = barcode(0, 0);
			scanner.scan(code);
			// The frame reaches BarcodeReceived as the bare barcode, without the '#' and the line
			// end.
			assertNotNull(sent("BarcodeReceived", 20, code::equals));
		}
	}

	@Test
	void startScannerComPortOfTheSystemShed() throws Exception
	{
		BarcodeShed farm = new BarcodeShed().makeSystem();
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		// The start message carries only the port number, so scanner 82 is added to the shed that
		// was made the system's above.
		call(t -> sheds.addScanner(t.getItem1(), farm.farm.getId(), "Shed", farm.shed, 82, t.getItem3(), t.getItem4()));
		try (ScannerPty scanner = new ScannerPty(82))
		{
			assertEquals("success", request("StartScannerComPort", data("comPort", 82)));
			assertTrue(ComPortConnection.PORT_CONNECTIONS.get(82).getConnectionPort().isOpen());
			String code = barcode(0, 0);
			scanner.scan(code);
			assertNotNull(sent("BarcodeReceived", 20, code::equals));
		}
		// a port without a scanner of the shed is refused
		assertEquals("StartScannerComPort - Scanner not found on COM port: 83", request("StartScannerComPort", data("comPort", 83)));
	}

	@Test
	void deleteScannerStopsItsPort() throws Exception
	{
		try (ScannerPty scanner = new ScannerPty(84))
		{
			assertEquals("success", request("RegisterScannerComPort", data("scanner", Map.of("comPort", 84))));
			assertEquals("success", request("DeleteScanner", data("comPort", 84)));
			// The deletion is announced on FarmUpdate naming port 84, and the port leaves
			// PORT_CONNECTIONS.
			assertNotNull(sent("FarmUpdate", 20, (FarmIdentifiableAction<?> a) -> a.getFarmAction() == FarmAction.DeleteScannerAction && Integer.valueOf(84).equals(a.getProperties().get("comPort"))));
			assertFalse(ComPortConnection.PORT_CONNECTIONS.containsKey(84));
			String code = barcode(0, 0);
			scanner.scan(code);
			// Three seconds without a BarcodeReceived body for the frame is taken to mean nothing
			// was read.
			assertNull(sent("BarcodeReceived", 3, code::equals));
		}
	}

	@Test
	void scannedBarcodeBecomesAMeasurementUnitOfTheSessionOnce() throws Exception
	{
		BarcodeShed farm = new BarcodeShed(12).withSession(3);
		try (ScannerPty scanner = new ScannerPty(85))
		{
			assertEquals("success", request("RegisterScannerComPort", data("scanner", Map.of("comPort", 85))));
			String code = barcode(12, 3);
			// Same file and station as the first label; the two labels differ only in the random
			// counter.
			String other = barcode(12, 3);
			scanner.scan(code);
			scanner.scan(code);
			scanner.scan(other);
			// units come in as the labels pass the database: gather both labels' units
			Map<String, PackingSessionIdentifiableAction<?>> units = new HashMap<>();
			// Units may come in either order. Each unit found is keyed by its label, and put
			// returning an earlier value means one label gave two units. While it searches, sent
			// takes bodies for other labels off the queue.
			while (units.size() < 2)
			{
				PackingSessionIdentifiableAction<?> a = sent("SessionUpdate", 30, (PackingSessionIdentifiableAction<?> x) -> Set.of(code, other).contains(label(x)));
				assertNotNull(a);
				assertNull(units.put(label(a), a), "one unit a label");
			}
			// the second scan of the same label was dropped, and handed to the duplicate listener
			assertNull(sent("SessionUpdate", 3, (PackingSessionIdentifiableAction<?> x) -> code.equals(label(x))));
			assertNotNull(sent("BarcodeDuplicateReceived", 20, (UWEServerMessage m) -> code.equals(String.valueOf(m.getData().get("barcode")))));
			// as after a restart, with the labels held in memory gone: the database knows the label
			Field held = BarcodeDuplicateCheckListener.class.getDeclaredField("previousBarcodes");
			// previousBarcodes is private and static, so it is reached through reflection and read
			// with get(null).
			held.setAccessible(true);
			((List<?>) held.get(null)).clear();
			scanner.scan(code);
			assertNotNull(sent("BarcodeDuplicateReceived", 20, (UWEServerMessage m) -> code.equals(String.valueOf(m.getData().get("barcode")))));
			assertNull(sent("SessionUpdate", 3, (PackingSessionIdentifiableAction<?> x) -> code.equals(label(x))));
			PackingSessionIdentifiableAction<?> added = units.get(code);
			assertEquals(SessionAction.AddMeasurementUnitToSessionAction, added.getSessionAction());
			assertEquals(farm.session.getId(), added.getServerMessage().getPackingSessionId());
			PackingMeasurementUnit unit = (PackingMeasurementUnit) added.getServerMessage().getData().get("packingMeasurementUnit");
			// Station 3 and file 12 come from the label. 9.0 kg is 18 units of 0.5 kg from the
			// pack instruction BarcodeShed made, and 2.0 is the EKW count expected for that
			// weight.
			assertEquals(List.of(3, 12, 9.0, 2.0), List.of(unit.getStationNumber(), unit.getPackInstructionFileNumber(), unit.getKgs(), unit.getEkwCount()));
			assertNotNull(sent("FarmUpdate", 20, (FarmIdentifiableAction<?> a) -> a.getFarmAction() == FarmAction.AddBarcodeToPackInstructionAction && code.equals(String.valueOf(a.getServerMessage().getData().get("barcode")))));
		}
	}

	private static String label(PackingSessionIdentifiableAction<?> action)
	{
		return String.valueOf(action.getServerMessage().getData().get("barcode"));
	}

	@Test
	void shortOrMalformedFramesAndUnknownPackInstructionsMakeNoMeasurement() throws Exception
	{
		BarcodeShed farm = new BarcodeShed(12).withSession(3);
		// too short, no twenty digits, and a date that does not exist
		forget("BarcodeDuplicateCheck");
		assertEquals("success", request("BarcodeReceived", "123456789012345"));
		assertEquals("success", request("BarcodeReceived", "ABCDEFGHIJKLMNOPQRSTU"));
		// This frame has twenty digits, but its date cannot be parsed. The failure text starts
		// with the listener's address.
		assertTrue(request("BarcodeReceived", "20261399001200300001").toString().startsWith("BarcodeReceived - "));
		assertNull(sent("BarcodeDuplicateCheck", 1, m -> true));
		// a label of a pack instruction the farm does not have
		Barcode unknown = Barcode.fromString(barcode(99, 3));
		assertEquals("BarcodeMeasurementsListener - Failed to process pack instruction for measurements",
		             request("GetBarcodeBatchId", farm.message("barcode", unknown, "packInstructionFileNumber", 99)));
	}
}
