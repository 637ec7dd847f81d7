/*
 * Builds a farm per test through the server's services: the constructor creates the farm and its
 * shed and stores pack instructions, withSession plans a session with one line and station, and
 * makeSystem marks the farm and shed as the system's. Every service call goes through call, which
 * blocks until the reactive result arrives. A static interceptor copies each outbound event-bus
 * body into a queue per address; sent reads these queues with a deadline and forget empties them.
 * The queues are shared by all tests in the JVM.
 */
package za.co.pelbeto.barcode.server;

import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Tuple4;
import io.vertx.core.eventbus.Message;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.IStationService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A farm of its own, made through the server's services after the start: a shed, pack instructions
 * and, when asked, a planned packing session with one station. Also the event-bus calls of the
 * barcode tests: requests, and the bodies the program sends, by address.
 */
public final class BarcodeShed implements IUWESystem
{
	/**
	 * Unbounded queues, one per address, made on first use. Bodies stay until they are polled or
	 * forgotten, so each matcher must pick out its own test's bodies.
	 */
	private static final Map<String, BlockingQueue<Object>> SENT = new ConcurrentHashMap<>();

	/**
	 * Runs once at class load, so every later outbound message of any test is recorded.
	 */
	static
	{
		GuiceContext.instance().inject();
		VertXPreStartup.getVertx().eventBus().addOutboundInterceptor(context -> {
			sent(context.message().address()).add(context.message().body());
			// Without next the message would not be delivered.
			context.next();
		});
	}

	public final IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
	public final Farm<?> farm;
	public final PackingShed<?> shed = new PackingShed<>().setName("Shed");
	public PackingSession<?> session;

	/**
	 * A random farm name keeps each instance's farm apart from the others. Each file number
	 * becomes a pack instruction of 0.5 kg units, 18 to a box. The cache is updated last, so the
	 * stored farm holds these instructions.
	 */
	public BarcodeShed(int... fileNumbers)
	{
		String name = "farm-" + UUID.randomUUID();
		farm = call(t -> farms.createFarm(t.getItem1(), name, t.getItem3(), t.getItem4()));
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		call(t -> sheds.createPackshed(t.getItem1(), farm.getId(), "Shed", shed, t.getItem3(), t.getItem4()));
		for (int fileNumber : fileNumbers)
		{
			PackInstruction instruction = new PackInstruction().setId(UUID.randomUUID()).setFileNumber(fileNumber).setName("PI-" + UUID.randomUUID()).setUnitWeight(0.5).setUnitsPerBox(18);
			instruction.setPackingMaterialsMap(null).getPackingMaterialsMap();
			farm.getPackInstructions().add(instruction);
		}
		call(t -> farms.updateCache(t.getItem1(), farm.getId(), farm, t.getItem3(), t.getItem4()));
	}

	/**
	 * Plans a packing session with a line holding the station: planning makes its shed and session the
	 * system's (as the barcode scanner server reads them).
	 */
	public BarcodeShed withSession(int stationNumber)
	{
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// Kept in the field so that message adds the session id.
		session = call(t -> sessions.planNewSession(t.getItem1(), farm.getName(), farm, shed.getName(), shed, "Monday", null, t.getItem3(), t.getItem4()));
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		IStationService<?> stations = IGuiceContext.get(IStationService.class);
		SessionLine line = call(t -> lines.createSessionLine(farm.getName(), farm, shed.getName(), shed, "Line 1", session, new SessionLine().setName("Line 1"), t.getItem3(), t.getItem4()));
		session.addLine(line);
		Station<?> station = new Station<>();
		station.setStationNumber(stationNumber);
		call(t -> stations.createStation(farm.getName(), farm, shed.getName(), line, stationNumber, station, session, t.getItem3(), t.getItem4()));
		line.addStation(station, session);
		// Written back only after the line and station were added to the in-memory session, so the
		// cached session holds both.
		call(t -> sessions.updateCache(t.getItem1(), session.getId(), session, t.getItem3(), t.getItem4()));
		return this;
	}

	public BarcodeShed makeSystem()
	{
		// Takes the ids of the farm and shed made in the constructor, so it is called after
		// construction.
		setSystemFarmId(farm.getId());
		setSystemPackingShedId(shed.getId());
		return this;
	}

	public Farm<?> reload()
	{
		// Drops the cached farm first, so getFarm must load it again instead of answering from the
		// cache.
		call(t -> farms.removeCache(t.getItem1(), farm.getId(), t.getItem3(), t.getItem4()));
		return call(t -> farms.getFarm(t.getItem1(), farm.getId(), t.getItem3(), t.getItem4()));
	}

	/**
	 * A message of this farm and shed with the data.
	 */
	public UWEServerMessage message(Object... keysAndValues)
	{
		UWEServerMessage message = new UWEServerMessage().setFarmId(farm.getId()).setPackshedId(shed.getId());
		message.setPackingSessionId(session == null ? null : session.getId());
		// Reads key, value pairs. Keys must be Strings, and an odd count leaves the last key
		// without a value, past the array's end. For example, message("barcode", b) puts one
		// entry.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			message.getData().put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return message;
	}

	/**
	 * A label printed today: pack instruction, station and a counter no other test uses.
	 */
	public static String barcode(int fileNumber, int stationNumber)
	{
		// Twenty digits: the date as yyyyMMdd, the file number in 4, the station in 3 and a random
		// counter below 100000 in 5. For example, barcode(12, 3) ends in 0012, 003 and a counter
		// such as 00417.
		return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "%04d%03d%05d".formatted(fileNumber, stationNumber, ThreadLocalRandom.current().nextInt(100000));
	}

	public static <T> T call(Function<Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]>, Uni<T>> work)
	{
		// Blocks the caller until the work's result arrives, failing after two minutes. The work
		// gets the session as item 1, the system as item 3 and the UUID array as item 4.
		return SessionUtils.withActivityMaster("PelbeTo", "GraderSystem", work).await().atMost(java.time.Duration.ofMinutes(2));
	}

	/**
	 * The reply to a request on the event bus (a failure as its message).
	 */
	public static Object request(String address, Object body) throws Exception
	{
		// A failed or refused request yields the exception's message, so tests compare the failure
		// text with assertEquals. Waiting more than 60 seconds throws from get.
		return VertXPreStartup.getVertx().eventBus().request(address, body)
		                      .map(Message::body)
		                      .toCompletionStage().toCompletableFuture()
		                      .handle((ok, err) -> err == null ? ok : err.getMessage())
		                      .get(60, TimeUnit.SECONDS);
	}

	/**
	 * The first body sent to the address (since it was last forgotten) that matches, waiting up to the seconds given;
	 * null when none came.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T sent(String address, int seconds, Predicate<T> matching) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The deadline is fixed once, so the whole wait stays within the seconds given. Bodies
		// that do not match are taken off the queue for good. Past the deadline the wait is not
		// positive, so poll returns null at once.
		for (Object body; (body = sent(address).poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (matching.test((T) body))
			{
				return (T) body;
			}
		}
		return null;
	}

	public static void forget(String address)
	{
		sent(address).clear();
	}

	private static BlockingQueue<Object> sent(String address)
	{
		return SENT.computeIfAbsent(address, a -> new LinkedBlockingQueue<>());
	}
}
