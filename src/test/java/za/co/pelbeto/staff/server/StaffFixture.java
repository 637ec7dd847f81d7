/*
 * Starts the program once per test JVM and builds a farm, a packing shed holding one server, and a
 * started packing session through the program's own services. It then gives tests helpers to run
 * database work, send event-bus requests and catch outgoing messages. start must run before
 * message, disableStaff or anything else that reads farm, shed or session, because those statics
 * stay null until then. am wraps each service call in an activity-master session and blocks until
 * it finishes. watch and next see traffic through outbound interceptors, so a test registers next
 * before it sends and awaits after the send, or it could miss the message.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Tuple4;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.IStaffService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The program started as BootConfigServer starts it, with one farm, a packing shed (server 1 on
 * COM port 91 with graders 1 and 2) and a started packing session (one line, stations 1 to 3) made
 * through the program's services, and the event-bus calls the web UI makes.
 */
final class StaffFixture
{
	/**
	 * The COM port number given to the shed's one server; nothing in this class opens it.
	 */
	static final int comPort = 91;
	/**
	 * Eight characters of a random UUID, new each JVM, put into the farm, shed, session and staff
	 * names and into the socket id, so that runs on a shared database stay apart and disableStaff
	 * can find this run's members.
	 */
	static final String suffix = UUID.randomUUID().toString().substring(0, 8);
	static Farm<?> farm;
	static PackingShed<?> shed;
	static PackingSession<?> session;

	private StaffFixture()
	{
	}

	/**
	 * Synchronized so that several test classes in one JVM share a single setup instead of each
	 * building their own.
	 */
	static synchronized void start()
	{
		// session is set once planning has run, so any later call returns at once.
		if (session != null)
		{
			return;
		}
		// Injection starts the program before any service is fetched from the context.
		IGuiceContext.instance().inject();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		// Order matters: the shed needs farm.getId(), and the session needs both the farm and the
		// shed.
		farm = am(t -> farms.createFarm(t.getItem1(), "Staff farm " + suffix, t.getItem3(), t.getItem4()));
		PackingShed<?> newShed = new PackingShed<>();
		newShed.getServers().add(server());
		shed = am(t -> sheds.createPackshed(t.getItem1(), farm.getId(), "Staff shed " + suffix, newShed, t.getItem3(), t.getItem4()));
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		session = am(t -> sessions.planNewSession(t.getItem1(), farm.getName(), farm, shed.getName(), shed, "Staff session " + suffix, null, t.getItem3(), t.getItem4()));
		// The line and its stations 1 to 3, each with a random id, are added to the session before
		// startNewSession is called with it.
		SessionLine line = new SessionLine().setId(UUID.randomUUID()).setName("Line A");
		for (int number = 1; number <= 3; number++)
		{
			line.addStation(new Station<>().setId(UUID.randomUUID()).setStationNumber(number), session);
		}
		session.addLine(line);
		am(t -> sessions.startNewSession(t.getItem1(), farm.getName(), farm, shed.getName(), session.getName(), session, t.getItem3(), t.getItem4()));
	}

	/**
	 * Builds the shed's server entry: server number 1 on comPort as a server-type port, graders 1
	 * and 2, and retry, delay and timeout settings passed through as given.
	 */
	static Server server()
	{
		ComPortConnection<?> connection = new ComPortConnection<>();
		connection.setComPort(comPort).setComPortType(ComPortType.Server);
		Server server = new Server().setServerNumber(1).setConnection(connection)
		                            .setProperties(new UWEGraderConnectionProperties<>().setGeneralMessageRetry(1.0).setGeneralMessageDelay(100).setGeneralMessageTimeout(500));
		server.getGraders().add(new Grader().setGraderNumber(1));
		server.getGraders().add(new Grader().setGraderNumber(2));
		return server;
	}

	/**
	 * The staff members the tests made (their last names carry the suffix) leave the enabled
	 * register, so that later runs on the shared database do not meet them.
	 */
	static void disableStaff()
	{
		IStaffService<?> register = IGuiceContext.get(IStaffService.class);
		// Only members whose last name ends with this run's suffix and who are still enabled get
		// updated, so other runs' staff and members already disabled are left alone.
		for (PackingStaff member : am(t -> register.getAllStaff(t.getItem1(), farm, t.getItem3(), t.getItem4())))
		{
			if (member.getLastName().endsWith(suffix) && member.getEnabled())
			{
				am(t -> register.updateStaffMember(t.getItem1(), farm.getName(), farm, member.getUserName(), member.setEnabled(false), t.getItem3(), t.getItem4()));
			}
		}
	}

	/**
	 * Runs work inside SessionUtils.withActivityMaster for this application and the "GraderSystem"
	 * system, handing it a tuple of session, stateless session, systems and UUID array (callers
	 * use items 1, 3 and 4). It blocks up to one minute for the result, so a slower or failing Uni
	 * throws here instead of returning.
	 */
	static <T> T am(Function<Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]>, Uni<T>> work)
	{
		return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", work).await().atMost(Duration.ofMinutes(1));
	}

	/**
	 * A message for the fixture's farm, shed and session with the given data.
	 */
	static UWEServerMessage message(Object... keysAndValues)
	{
		Map<String, Object> data = new HashMap<>();
		// Arguments come in key, value pairs, so their count must be even: message("staffId", 7,
		// "title", "Mrs") gives {staffId=7, title=Mrs}. A null value is stored as given, and an
		// empty call gives an empty map.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			data.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// Every message carries the fixture's three ids and "socket-" plus the suffix, which tests
		// later match in replies.
		return new UWEServerMessage().setFarmId(farm.getId()).setPackshedId(shed.getId()).setPackingSessionId(session.getId()).setSocketId("socket-" + suffix).setData(data);
	}

	/**
	 * The reply body, or the failure's message.
	 */
	static Object send(String address, Object body) throws Exception
	{
		// A failed request is not thrown but returned as its message text, so tests compare error
		// strings such as "CreateStaff - ..." with assertEquals; only a reply slower than two
		// minutes throws.
		return VertXPreStartup.getVertx().eventBus().request(address, body).toCompletionStage().toCompletableFuture()
		                      .handle((reply, failure) -> failure == null ? reply.body() : failure.getMessage()).get(2, TimeUnit.MINUTES);
	}

	/**
	 * Shows the test each body sent to the address, whoever consumes it, until unwatched.
	 */
	@SuppressWarnings("unchecked")
	static <T> Handler<DeliveryContext<Object>> watch(String address, Consumer<T> seen)
	{
		// An outbound interceptor sees every message on the bus, so the address has to be checked
		// here.
		Handler<DeliveryContext<Object>> watcher = context -> {
			try
			{
				if (address.equals(context.message().address()))
				{
					// A body of another type or a throwing consumer raises a RuntimeException that
					// is dropped, so one test's watcher never stops delivery.
					seen.accept((T) context.message().body());
				}
			}
			catch (RuntimeException ignored)
			{
			}
			finally
			{
				// next() runs in every case so that the message still goes on to its consumers.
				context.next();
			}
		};
		VertXPreStartup.getVertx().eventBus().addOutboundInterceptor(watcher);
		return watcher;
	}

	static void unwatch(Handler<DeliveryContext<Object>> watcher)
	{
		VertXPreStartup.getVertx().eventBus().removeOutboundInterceptor(watcher);
	}

	/**
	 * The next body sent to the address that the test accepts.
	 */
	static <T> Future<T> next(String address, Predicate<T> which)
	{
		// The watcher is added here, before the caller sends, so a message sent straight away is
		// still caught; it stays registered until await.
		Future<T> future = new Future<>();
		future.watcher = watch(address, (T body) -> {
			if (which.test(body))
			{
				// Bodies the predicate rejects are passed over, and completing again after the
				// first match has no effect.
				future.complete(body);
			}
		});
		return future;
	}

	static Future<UWEServerMessage> web(String listenerName)
	{
		// All web-bound messages share "DataToWebClient"; the listener-name entry in their data
		// tells them apart, and messages without data are skipped.
		return next("DataToWebClient", m -> m.getData() != null && listenerName.equals(m.getData().get("listener-name")));
	}

	/**
	 * A CompletableFuture that also holds the interceptor feeding it, so that await can remove
	 * that interceptor.
	 */
	static final class Future<T> extends CompletableFuture<T>
	{
		private Handler<DeliveryContext<Object>> watcher;

		T await() throws Exception
		{
			try
			{
				// Waits up to two minutes, and unwatch runs in finally whether the body arrived,
				// timed out or failed, so watchers do not pile up across tests.
				return get(2, TimeUnit.MINUTES);
			}
			finally
			{
				unwatch(watcher);
			}
		}
	}
}
