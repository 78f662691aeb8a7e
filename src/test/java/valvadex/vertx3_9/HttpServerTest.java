/*
 * Checks the transactions ValvadexMetricsFactory opens for server requests: one per request, named
 * by its path, with the id readable from the form attribute and from the context, and a connection
 * closed mid-request ending its transaction with an error.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.fetch;
import static valvadex.vertx3_9.Traces.get;
import static valvadex.vertx3_9.Traces.listen;

import io.vertx.core.Vertx;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class HttpServerTest {

	@Test
	public void eachRequestIsTransactionNamedByPath() throws Exception {
		// requestBegin sets both values, so each answer is "<id> <id>".
		int port = listen(req -> req.response().end(req.getFormAttribute("WTP-TXID") + " " + Vertx.currentContext().get("WTP-TXID")));
		String first = fetch(port, "/first");
		String second = fetch(port, "/second");
		String txid = await("tx \\d+ start /first").split(" ")[1];
		assertEquals(txid + " " + txid, first);
		await("tx " + txid + " end /first \\d+ms");
		txid = await("tx \\d+ start /second").split(" ")[1];
		assertEquals(txid + " " + txid, second);
		await("tx " + txid + " end /second \\d+ms");
		// Two requests give two different ids.
		assertNotEquals(first, second);
	}

	@Test
	public void closedConnectionEndsTransactionWithError() throws Exception {
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		// The handler never answers, so the request stays open until the client closes the
		// connection.
		int port = listen(req -> req.exceptionHandler(failure::complete));
		closeMidBody(port, "/upload");
		assertEquals("Connection was closed", get(failure).getMessage());
		await("tx \\d+ end /upload \\d+ms error io.vertx.core.VertxException: Connection was closed");
	}

	@Test
	public void formAttributeNotNumberStillReachesExceptionHandler() throws Exception {
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		int port = listen(req -> {
			// The form attribute is overwritten with a non-number; the test only expects the
			// exception handler still to be called.
			req.formAttributes().set("WTP-TXID", "not-a-number");
			req.exceptionHandler(failure::complete);
		});
		closeMidBody(port, "/garbled");
		assertEquals("Connection was closed", get(failure).getMessage());
	}

	/** Sends the head of a request with a body, then closes the connection. */
	private static void closeMidBody(int port, String path) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream();
			// Content-Length 100 with only three body bytes leaves the request unfinished.
			out.write(("POST " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: 100\r\n\r\nabc")
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// Waiting for the start line before the socket closes ensures the close hits a request
			// that has already begun.
			await("tx \\d+ start " + path);
		}
	}
}
