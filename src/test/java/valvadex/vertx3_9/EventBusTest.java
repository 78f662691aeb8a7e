package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.get;

import io.vertx.core.Vertx;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import valvadex.util.CastUtil;

public class EventBusTest {

	/** Registered from the test's own thread, which has no Vert.x context. */
	@Test
	public void consumerHandlesMessageInTransactionNamedByAddress() throws Exception {
		CompletableFuture<Long> txid = new CompletableFuture<>();
		VERTX.eventBus().consumer("orders", m -> txid.complete(CastUtil.clong(Vertx.currentContext().get("WTP-TXID"))));
		VERTX.eventBus().send("orders", "one");
		await("tx " + get(txid) + " start orders");
		await("tx " + get(txid) + " end orders \\d+ms");
	}
}
