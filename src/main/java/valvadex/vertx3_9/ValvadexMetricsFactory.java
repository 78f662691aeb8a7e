package valvadex.vertx3_9;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.net.SocketAddress;
import io.vertx.core.spi.VertxMetricsFactory;
import io.vertx.core.spi.metrics.HttpServerMetrics;
import io.vertx.core.spi.metrics.VertxMetrics;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/**
 * Installed by VertxOptions and VertxImpl in the first Vert.x instance: each request its HTTP servers
 * take is a transaction named by its path, from the request's begin to its response's end.
 */
public class ValvadexMetricsFactory implements VertxMetricsFactory {

	@Override
	public VertxMetrics metrics(VertxOptions options) {
		// Each call builds a new metrics object; the VertxMetrics methods not overridden keep
		// their interface defaults.
		return new WeaveVertxMetrics();
	}

	static class WeaveVertxMetrics implements VertxMetrics {
		@Override
		public HttpServerMetrics<?, ?, ?> createHttpServerMetrics(HttpServerOptions options, SocketAddress localAddress) {
			return new WeaveHttpServerMetrics();
		}
	}

	/**
	 * Only the request metric is used, so the socket and websocket metrics are Void.
	 */
	static class WeaveHttpServerMetrics implements HttpServerMetrics<TraceContext, Void, Void> {
		/**
		 * The id goes, as a string under "WTP-TXID", to the request's form attributes, where
		 * HttpServerRequestImpl.handleException reads it, and to the context, where the other
		 * templates read it.
		 */
		@Override
		public TraceContext requestBegin(Void socketMetric, HttpServerRequest request) {
			// The transaction is named by the path alone, without the query string.
			TraceContext ctx = TxTrace.startTx(request.path());
			String txidStr = String.valueOf(ctx.txid);
			request.formAttributes().set("WTP-TXID", txidStr);
			// This is null when requestBegin runs off a Vert.x context thread; then only the form
			// attribute carries the id.
			Context context = Vertx.currentContext();
			if (context != null) {
				context.put("WTP-TXID", txidStr);
			}
			return ctx;
		}

		@Override
		public void responseEnd(TraceContext ctx, HttpServerResponse response) {
			endTx(ctx);
		}

		/** Ends the transaction with the error that handleException recorded. */
		@Override
		public void requestReset(TraceContext ctx) {
			endTx(ctx);
		}

		private void endTx(TraceContext ctx) {
			// The key is removed before the transaction ends, so later work on this context finds
			// no id of an ended transaction.
			Context context = Vertx.currentContext();
			if (context != null) {
				context.remove("WTP-TXID");
			}
			TxTrace.endTx(ctx, null);
		}
	}
}
