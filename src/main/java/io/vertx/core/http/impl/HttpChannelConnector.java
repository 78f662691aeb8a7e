/*
 * Links outgoing connection setup to the transaction whose id is stored under "WTP-TXID" in the
 * current Vert.x context. connect looks up that transaction, attaches it to the connecting thread,
 * and only then builds a promise whose completion feeds the caller's handler before handing it to
 * doConnect. connectFailed runs OriginMethod.call() first, then repeats the lookup and records the
 * failure on the transaction.
 */
package io.vertx.core.http.impl;

import io.netty.channel.Channel;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.impl.pool.ConnectResult;
import io.vertx.core.http.impl.pool.ConnectionListener;
import io.vertx.core.http.impl.pool.ConnectionProvider;
import io.vertx.core.impl.ContextInternal;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
abstract class HttpChannelConnector implements ConnectionProvider<HttpClientConnection> {
    private HttpClientImpl client;
	private Object wCtx;

    public void connect(ConnectionListener<HttpClientConnection> listener, ContextInternal context, Handler<AsyncResult<ConnectResult<HttpClientConnection>>> handler) {
    	TraceContext wCtx = null;
    	// Any failure here, such as a txid that Long.valueOf cannot parse, is only logged, so the
    	// connect below still runs.
    	try {
    		String txidStr = client.getVertx().getContext().get("WTP-TXID");
    		if(txidStr!=null) {
	 	 		long txid = Long.valueOf(txidStr);
				wCtx = TraceContextManager.getContext(txid); 
	 	 		if(wCtx != null) {
	 	 			TraceContextManager.attach(wCtx); 
					// Points the context at the connecting thread after attaching it.
					wCtx.thread = Thread.currentThread();
	 	 		}
    		}
    	} catch (Throwable t) {
    		Logger.println("vertx-3.9.0", t.getMessage());
    	}
    	
        Promise<ConnectResult<HttpClientConnection>> promise = Promise.promise();
        // The handler is registered before doConnect runs, so it is told of both an asynchronous
        // completion and a synchronous exception caught below.
        promise.future().onComplete(handler);
        try {
            doConnect(listener, context, promise);
        } catch (Exception e) {
        	// tryFail leaves the promise as it is if doConnect already completed it before
        	// throwing.
        	promise.tryFail(e);
        }
    }
    
    private void doConnect(ConnectionListener<HttpClientConnection> listener, ContextInternal context, Promise<ConnectResult<HttpClientConnection>> future) {
    	OriginMethod.call();
    }

    private void connectFailed(Channel ch, ConnectionListener<HttpClientConnection> listener, Throwable t, Promise<ConnectResult<HttpClientConnection>> future) {
    	OriginMethod.call();
    	try {
    		TraceContext wCtx = null;
    		String txidStr = client.getVertx().getContext().get("WTP-TXID");
    		if(txidStr!=null) {
	 	 		long txid = Long.valueOf(txidStr);
	 	 		wCtx = TraceContextManager.getContext(txid); 
	 	 		if(wCtx!=null) {
	 	 			TraceContextManager.attach(wCtx);
	 				wCtx.thread = Thread.currentThread();
	 				// Puts the connect error on the transaction's error stack; nothing is recorded
	 				// when the context has no txid or no trace context matches it.
	 				wCtx.handleMethodErrorStack(t);
	 	 		}
    		}
    	} catch (Throwable thr) {
    		Logger.println("vertx-3.9.0", thr.getMessage());
    	}
    }
}
