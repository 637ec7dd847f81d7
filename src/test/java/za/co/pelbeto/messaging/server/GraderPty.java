/*
 * Shared support for the grader port tests. A socat pseudo-terminal pair plays one grader port, a
 * static outbound interceptor records every event bus body by address, and static helpers build
 * servers, run transactions and send requests. The static block runs on the first use of the
 * class, so the Guice context and the interceptor exist before any helper runs. Bodies wait in one
 * unbounded queue per address until sent(address, matching) takes them, and any body it passes
 * over is dropped.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.spi.VertXPreStartup;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.tuples.Tuple4;
import io.vertx.core.eventbus.Message;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grader played on a socat pseudo-terminal pair: COM port N of the program opens one end (setting
 * cerial.port.N), the test reads the frames sent and writes answers on the other. Also records what
 * the program sends on the event bus, by address.
 */
final class GraderPty implements AutoCloseable
{
	/**
	 * Matches the lines of socat's -d -d log that name each pseudo-terminal device.
	 */
	private static final Pattern PTY = Pattern.compile("PTY is (\\S+)");
	/**
	 * One queue per event bus address, filled by the interceptor and shared by every test in the
	 * run.
	 */
	private static final Map<String, BlockingQueue<Object>> SENT = new ConcurrentHashMap<>();

	static
	{
		IGuiceContext.instance().inject();
		// Records each outbound body and then calls next(), so delivery goes on as usual.
		VertXPreStartup.getVertx().eventBus().addOutboundInterceptor(context -> {
			sent(context.message().address()).add(context.message().body());
			context.next();
		});
	}

	private final Process socat;
	private final FileOutputStream out;
	private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

	GraderPty(int comPort) throws IOException
	{
		// Two raw pty ends without echo, so bytes pass through unchanged and nothing written comes
		// back to the writer.
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
		List<String> ends = new ArrayList<>();
		// socat logs one line for each end it creates; the first two matches give the two device
		// paths.
		while (ends.size() < 2)
		{
			Matcher m = PTY.matcher(log.readLine());
			if (m.find())
			{
				ends.add(m.group(1));
			}
		}
		// Keeps reading the rest of socat's log so its error stream is drained.
		Thread.ofPlatform().daemon().start(() -> log.lines().forEach(line -> {}));
		// The program opens this end; the test keeps the other one for reading frames and writing
		// answers.
		System.setProperty("cerial.port." + comPort, ends.get(0));
		FileInputStream in = new FileInputStream(ends.get(1));
		out = new FileOutputStream(ends.get(1));
		Thread.ofPlatform().daemon().start(() -> {
			StringBuilder frame = new StringBuilder();
			try
			{
				// Builds frames byte by byte. CR and LF are dropped, and a '#' closes the frame
				// with the '#' kept, so *RST00100# arrives whole.
				for (int c; (c = in.read()) >= 0; )
				{
					if (c != '\r' && c != '\n')
					{
						frame.append((char) c);
					}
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
	}

	/**
	 * The next frame the program sent, up to its '#'.
	 */
	String next() throws InterruptedException
	{
		return next(20);
	}

	/**
	 * The next frame the program sent within these seconds; null when none came.
	 */
	String next(int seconds) throws InterruptedException
	{
		// poll gives null on timeout, which lets a caller check that nothing more was sent.
		return frames.poll(seconds, TimeUnit.SECONDS);
	}

	void write(String frame) throws IOException
	{
		// Each answer is followed by CR LF and flushed at once.
		out.write((frame + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public void close()
	{
		// Ends socat, which takes both pty ends with it.
		socat.destroy();
	}

	/**
	 * A server on a COM port with these graders, timed for tests: one retry, 100 ms apart, answers
	 * awaited 3 s.
	 */
	static Server server(int serverNumber, int comPort, int... graders)
	{
		ComPortConnection<?> connection = new ComPortConnection<>();
		connection.setComPort(comPort)
		          .setComPortType(ComPortType.Server);
		Server server = new Server().setServerNumber(serverNumber)
		                            .setConnection(connection)
		                            .setProperties(new UWEGraderConnectionProperties<>().setGeneralMessageRetry(1.0)
		                                                                                .setGeneralMessageDelay(100)
		                                                                                .setGeneralMessageTimeout(3000));
		for (int grader : graders)
		{
			// Graders are added with only their number set.
			server.getGraders().add(new Grader().setGraderNumber(grader));
		}
		return server;
	}

	/**
	 * Runs a call in one transaction, as the grader system of the program's enterprise.
	 */
	static <T> T call(Function<Tuple4<Mutiny.Session, Mutiny.StatelessSession, ISystems<?, ?>, UUID[]>, Uni<T>> work)
	{
		// Blocks for at most two minutes; Mutiny's await throws if the result is not in by then.
		return SessionUtils.withActivityMaster("PelbeTo", "GraderSystem", work).await().atMost(Duration.ofMinutes(2));
	}

	/**
	 * The reply to a request on the event bus (a failure as its message).
	 */
	static Object request(String address, Object body) throws Exception
	{
		// Turns a failed reply into its message text, so callers can compare the result with the
		// string success directly. Waits at most 60 s.
		return VertXPreStartup.getVertx().eventBus().request(address, body)
		                      .map(Message::body)
		                      .toCompletionStage().toCompletableFuture()
		                      .handle((ok, err) -> err == null ? ok : err.getMessage())
		                      .get(60, TimeUnit.SECONDS);
	}

	static Object register(Server... servers) throws Exception
	{
		UWEServerMessage message = new UWEServerMessage();
		// RegisterComPort takes the servers as a list under the key servers.
		message.getData().put("servers", List.of(servers));
		return request("RegisterComPort", message);
	}

	/**
	 * The first body sent to the address that matches, waiting up to 20 s; null when none came.
	 */
	@SuppressWarnings("unchecked")
	static <T> T sent(String address, Predicate<T> matching) throws InterruptedException
	{
		// One 20 s deadline for the whole search, however many bodies are passed over.
		long end = System.currentTimeMillis() + 20_000;
		// Each poll waits only for the time left. Bodies that don't match are taken off the queue
		// and are lost to later calls.
		for (Object body; (body = sent(address).poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (matching.test((T) body))
			{
				return (T) body;
			}
		}
		return null;
	}

	private static BlockingQueue<Object> sent(String address)
	{
		// Creates the queue on first use, whether that comes from the interceptor or from a
		// waiting test.
		return SENT.computeIfAbsent(address, a -> new LinkedBlockingQueue<>());
	}
}
