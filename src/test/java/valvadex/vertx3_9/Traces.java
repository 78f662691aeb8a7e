package valvadex.vertx3_9;

import static org.junit.Assert.fail;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Report;

/**
 * What the tests share: the first Vert.x instance of the JVM (the only one that gets the metrics
 * factory) and what the stand-in agent reported.
 */
final class Traces {
	static final Vertx VERTX = Vertx.vertx();

	private Traces() {
	}

	/** The first line the stand-in reported that matches, waited for up to ten seconds. */
	static String await(String regex) throws InterruptedException {
		// The whole list is scanned on each pass, so the oldest matching line is returned; the
		// patterns rely on paths and addresses unique to each test.
		for (int i = 0; i < 100; i++) {
			for (String line : Report.LINES) {
				if (line.matches(regex)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so this return is never reached.
		fail("not reported: " + regex + "\n" + String.join("\n", Report.LINES));
		return null;
	}

	/**
	 * This checks once without waiting, so a line reported later is missed.
	 */
	static boolean reported(String regex) {
		return Report.LINES.stream().anyMatch(line -> line.matches(regex));
	}

	static <T> T get(CompletableFuture<T> future) throws Exception {
		return future.get(10, TimeUnit.SECONDS);
	}

	/** The body of the answer to a GET of path. */
	static String fetch(int port, String path) throws Exception {
		URLConnection connection = new URL("http://localhost:" + port + path).openConnection();
		// The read timeout makes a request with no answer fail instead of hanging.
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			// "\\A" makes the whole stream one token; an empty body throws NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The port of a new HTTP server of the shared instance. */
	static int listen(Handler<HttpServerRequest> handler) throws Exception {
		CompletableFuture<Integer> port = new CompletableFuture<>();
		// Port 0 takes a free port, read back from the bound server.
		VERTX.createHttpServer().requestHandler(handler).listen(0, ar -> port.complete(ar.result().actualPort()));
		return get(port);
	}
}
