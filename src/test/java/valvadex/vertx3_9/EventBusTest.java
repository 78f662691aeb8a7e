/*
 * Checks the transactions event-bus consumers run in: a delivery to a named address starts one
 * named after the address, a generated "__vertx." address starts none, a request keeps the asker's
 * transaction open until the reply, and the WeaveConf flags add a header and step lines. Each test
 * registers its own consumers on the shared instance and matches ids between the context's
 * "WTP-TXID" entry and the lines in Report.LINES.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.get;
import static valvadex.vertx3_9.Traces.reported;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

public class EventBusTest {

	/** Registered from the test's own thread, which has no Vert.x context. */
	@Test
	public void consumerHandlesMessageInTransactionNamedByAddress() throws Exception {
		CompletableFuture<Long> txid = new CompletableFuture<>();
		// The id is read from the consumer's context, so the start and end lines can be matched to
		// this delivery by number.
		VERTX.eventBus().consumer("orders", m -> txid.complete(CastUtil.clong(Vertx.currentContext().get("WTP-TXID"))));
		VERTX.eventBus().send("orders", "one");
		await("tx " + get(txid) + " start orders");
		await("tx " + get(txid) + " end orders \\d+ms");
	}

	@Test
	public void handlerErrorEndsTransactionAndReachesContext() throws Exception {
		CompletableFuture<Throwable> reported = new CompletableFuture<>();
		// The send waits until registration completes, so the consumer exists when the message
		// arrives.
		CompletableFuture<Void> registered = new CompletableFuture<>();
		Context context = VERTX.getOrCreateContext();
		// The test expects the consumer's exception to reach this handler and the transaction to
		// end with that error.
		context.exceptionHandler(reported::complete);
		context.runOnContext(v -> VERTX.eventBus().consumer("failing", m -> {
			throw new IllegalStateException("handler failed");
		}).completionHandler(ar -> registered.complete(null)));
		get(registered);
		VERTX.eventBus().send("failing", "one");
		assertEquals("handler failed", get(reported).getMessage());
		await("tx \\d+ end failing \\d+ms error java.lang.IllegalStateException: handler failed");
	}

	@Test
	public void generatedAddressStartsNoTransaction() throws Exception {
		CompletableFuture<Object> txid = new CompletableFuture<>();
		VERTX.eventBus().consumer("__vertx.internal", m -> txid.complete(Vertx.currentContext().get("WTP-TXID")));
		VERTX.eventBus().send("__vertx.internal", "one");
		// No id is expected in the context for a generated address.
		assertNull(get(txid));
		// Checked once, after the consumer has already run, without waiting.
		assertFalse(reported("tx \\d+ start __vertx.internal"));
	}

	/** The transaction of the consumer that asks stays open in the one that answers; the reply ends it. */
	@Test
	public void requestCarriesTransactionAndReplyEndsIt() throws Exception {
		CompletableFuture<String> seen = new CompletableFuture<>();
		VERTX.eventBus().consumer("quote", m -> {
			// Both the context entry and the thread's attached context are recorded so the assert
			// can check that they agree with the "shop" transaction.
			seen.complete(Vertx.currentContext().get("WTP-TXID") + " " + TraceContextManager.getLocalContext().txid);
			m.reply("42");
		});
		// The reply handler does nothing; the test expects the reply's arrival to end the "shop"
		// transaction.
		VERTX.eventBus().consumer("shop", m -> VERTX.eventBus().request("quote", "price", reply -> { }));
		VERTX.eventBus().send("shop", "one");
		long txid = CastUtil.clong(await("tx \\d+ start shop").split(" ")[1]);
		assertEquals(txid + " " + txid, get(seen));
		await("tx " + txid + " end shop \\d+ms");
	}

	@Test
	public void replyFailureEndsTransaction() throws Exception {
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		// "nowhere" has no consumer, so the request fails with NO_HANDLERS; the test expects that
		// failure to end the "lost" transaction.
		VERTX.eventBus().consumer("lost", m -> VERTX.eventBus().request("nowhere", "one", reply -> failure.complete(reply.cause())));
		VERTX.eventBus().send("lost", "one");
		assertEquals(ReplyFailure.NO_HANDLERS, ((ReplyException) get(failure)).failureType());
		await("tx \\d+ end lost \\d+ms");
	}

	@Test
	public void flagsCarryHeaderAndRecordSteps() throws Exception {
		CompletableFuture<String> header = new CompletableFuture<>();
		CompletableFuture<Void> registered = new CompletableFuture<>();
		// One context for both: a message's receive step is recorded after the reply to it is queued.
		Context context = VERTX.getOrCreateContext();
		context.runOnContext(v -> {
			VERTX.eventBus().consumer("echo", m -> {
				header.complete(m.headers().get("WTP-TXID"));
				m.reply("ok");
			});
			// The request carries its own "kind" header; the echo consumer still expects to find
			// "WTP-TXID" among the headers.
			VERTX.eventBus().consumer("ask", m -> VERTX.eventBus().request("echo", "one",
					new DeliveryOptions().addHeader("kind", "ask"), reply -> { })).completionHandler(ar -> registered.complete(null));
		});
		get(registered);
		// WeaveConf is defined with the first woven class: after VERTX.
		WeaveConf._set_vertx_event_bus_message_header_enabled = true;
		WeaveConf.trace_vertx_event_bus_message_enabled = true;
		try {
			VERTX.eventBus().send("ask", "one");
			String txid = await("tx \\d+ start ask").split(" ")[1];
			// The header value is the decimal id, so it equals the number from the start line.
			assertEquals(txid, get(header));
			await("tx " + txid + " step received message: echo");
			await("tx " + txid + " step handle message: echo");
			await("tx " + txid + " end ask \\d+ms");
			// With the generated-address flag still off, no step line may mention a generated
			// address.
			assertFalse(reported("tx " + txid + " step .*generated address.*"));

			WeaveConf.trace_vertx_event_bus_generated_message_enabled = true;
			VERTX.eventBus().send("ask", "two");
			// The reply to the second request goes to a "__vertx.reply." address, whose receive
			// step is expected once the flag is on.
			await("tx \\d+ step received message: generated address: __vertx.reply.\\d+");
		} finally {
			// All three flags are static and shared by the other tests in the JVM, so each one is
			// reset even when an assert fails.
			WeaveConf._set_vertx_event_bus_message_header_enabled = false;
			WeaveConf.trace_vertx_event_bus_message_enabled = false;
			WeaveConf.trace_vertx_event_bus_generated_message_enabled = false;
		}
	}
}
