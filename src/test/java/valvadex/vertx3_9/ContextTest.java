/*
 * Checks that work Vert.x runs outside the request handler itself (blocking result handlers, tasks
 * queued with runOnContext, context exception handlers) is tied to the transaction the HTTP server
 * opened for the request, by waiting for the matching lines in Report.LINES. The last two tests
 * only check that a failure still reaches a context's exception handler, including when the
 * context's "WTP-TXID" entry is not a number.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.fetch;
import static valvadex.vertx3_9.Traces.get;
import static valvadex.vertx3_9.Traces.listen;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import valvadex.agent.trace.TraceContextManager;

public class ContextTest {

	@Test
	public void blockingResultHandlerRunsInTransaction() throws Exception {
		// The result handler answers with the id attached to its thread before it throws, so fetch
		// returns the id that the error line must carry.
		int port = listen(req -> VERTX.executeBlocking(p -> p.complete(), ar -> {
			req.response().end(String.valueOf(TraceContextManager.getLocalContext().txid));
			throw new IllegalStateException("result handler failed");
		}));
		String txid = fetch(port, "/blocking");
		await("tx " + txid + " start /blocking");
		await("tx " + txid + " error method java.lang.IllegalStateException: result handler failed");
	}

	@Test
	public void reportedExceptionIsRecordedOnTransaction() throws Exception {
		int port = listen(req -> {
			// The context's exception handler answers the request, so fetch returns only after the
			// thrown exception has reached that handler.
			Vertx.currentContext().exceptionHandler(t -> req.response().end(t.getMessage()));
			VERTX.runOnContext(v -> {
				throw new IllegalStateException("uncaught");
			});
		});
		assertEquals("uncaught", fetch(port, "/uncaught"));
		// The answer carries the message, not the id, so the id is read from the start line:
		// split(" ")[1] of "tx 7 start /uncaught" gives "7".
		String txid = await("tx \\d+ start /uncaught").split(" ")[1];
		await("tx " + txid + " error method java.lang.IllegalStateException: uncaught");
	}

	@Test
	public void blockingFailureWithoutResultHandlerReachesContext() throws Exception {
		// With a null result handler, the test expects the failure to go to the context's
		// exception handler.
		assertEquals("blocking failed", reported(context -> VERTX.executeBlocking(p -> p.fail("blocking failed"), null)));
	}

	@Test
	public void idNotNumberStillReported() throws Exception {
		assertEquals("reported", reported(context -> {
			// ValvadexMetricsFactory stores the id as a decimal string; here the entry does not
			// parse, and the exception must still reach the handler.
			context.put("WTP-TXID", "not-a-number");
			throw new IllegalStateException("reported");
		}));
	}

	/** The message of what reaches the exception handler of a new context that runs task. */
	private static String reported(Handler<Context> task) throws Exception {
		// The handler is set before runOnContext queues the task, so a throw from the task has
		// somewhere to go.
		CompletableFuture<Throwable> reported = new CompletableFuture<>();
		Context context = VERTX.getOrCreateContext();
		context.exceptionHandler(reported::complete);
		context.runOnContext(v -> task.handle(context));
		return get(reported).getMessage();
	}
}
