/*
 * Checks that HTTP client calls made inside a server transaction are recorded with their status
 * and send the transaction's headers. One server serves both sides: "/inner" echoes "WTP-TXID" and
 * the three ConfMTrace header values joined by "|", and any other path calls "/inner" through the
 * shared client and relays the body, so the outer fetch returns what the inner request received.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.fetch;
import static valvadex.vertx3_9.Traces.get;
import static valvadex.vertx3_9.Traces.listen;

import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpServerRequest;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;

public class HttpClientTest {
	static HttpClient client;
	static int port;

	/** "/inner" answers with the headers it got; any other path calls it, as a result handler of executeBlocking. */
	@BeforeClass
	public static void listenAndCall() throws Exception {
		client = VERTX.createHttpClient();
		port = listen(req -> {
			if (req.path().equals("/inner")) {
				// The status message "Fine" lets the end line be matched as "200 Fine".
				req.response().setStatusMessage("Fine").end(req.getHeader("WTP-TXID") + "|" + req.getHeader(ConfMTrace._trace_mtrace_poid_key)
						+ "|" + req.getHeader(ConfMTrace._trace_mtrace_spec_key1) + "|" + req.getHeader(ConfMTrace._trace_mtrace_caller_key));
			} else {
				VERTX.executeBlocking(p -> p.complete(), ar -> client.getNow(port, "localhost", "/inner",
						resp -> resp.bodyHandler(body -> req.response().end(body))));
			}
		});
	}

	@Test
	public void callInsideTransactionSendsIdAndIsRecordedWithStatus() throws Exception {
		// Two requests in a row check that each transaction gets its own client lines, not only
		// the first one.
		for (String path : new String[] {"/outer", "/again"}) {
			String txid = fetch(port, path).split("\\|")[0];
			await("tx " + txid + " start " + path);
			await("tx " + txid + " httpc start Vertx WebClient localhost:" + port + "/inner step \\d+");
			await("tx " + txid + " httpc end 200 Fine");
		}
	}

	@Test
	public void mtraceSendsHeadersMadeForTransaction() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		try {
			String[] headers = fetch(port, "/traced").split("\\|");
			assertEquals("/traced", headers[2]);
			// The caller header is expected to hold "<poid>,<txid>,<step>"; for "p9,12,3" the part
			// before the last comma must equal "p9,12" and the step "3" must appear in the client
			// start line.
			int stepAt = headers[3].lastIndexOf(',');
			assertEquals(headers[1] + "," + headers[0], headers[3].substring(0, stepAt));
			await("tx " + headers[0] + " httpc start .* step " + headers[3].substring(stepAt + 1));
		} finally {
			ConfMTrace.mtrace_enabled = false;
		}
	}

	@Test
	public void connectFailureIsRecordedAndReachesCaller() throws Exception {
		int closed;
		// A port is taken from a socket that is closed again, so nothing listens there and the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Answered on the next tick: HttpChannelConnector records the failure after the handler ran.
		int caller = listen(req -> client.get(closed, "localhost", "/", resp -> { })
				.exceptionHandler(t -> VERTX.runOnContext(v -> req.response().end(t.getClass().getSimpleName()))).end());
		// AnnotatedConnectException is the class Netty uses for a refused connection.
		assertEquals("AnnotatedConnectException", fetch(caller, "/refused"));
		String txid = await("tx \\d+ start /refused").split(" ")[1];
		// Both a client error line and a method error line are expected for the same transaction.
		await("tx " + txid + " error httpc .*Connection refused.*");
		await("tx " + txid + " error method .*Connection refused.*");
	}

	@Test
	public void requestFromThreadWithoutContext() throws Exception {
		CompletableFuture<Integer> status = new CompletableFuture<>();
		// Sent from the test thread, which has no Vert.x context; the call must still succeed.
		client.getNow(port, "localhost", "/inner", resp -> status.complete(resp.statusCode()));
		assertEquals(200, (int) get(status));
	}
}
