/*
 * Ties Vert.x blocking tasks and reported exceptions to the agent's transaction trace, then runs
 * each woven method's original body. executeBlocking captures the submitting thread's trace and
 * wraps the result handler, so the trace is attached while the result is delivered and any error
 * thrown is recorded. reportException finds the trace through the transaction id stored under
 * "WTP-TXID" and records the exception on it.
 */
package io.vertx.core.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.spi.metrics.PoolMetrics;

import java.util.concurrent.Executor;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
abstract class ContextImpl implements ContextInternal {
	
	/**
	 * Carries the trace captured on the submitting thread to whichever thread later delivers the
	 * blocking result.
	 */
	class WeaveAsyncResultHandler<T> implements Handler<AsyncResult<T>> {
		
        Handler<AsyncResult<T>> asyncResultHandler;    
        TraceContext wCtx;
        
        public WeaveAsyncResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> asyncResultHandler) {
            this.asyncResultHandler = asyncResultHandler;
            this.wCtx = wCtx;
        }
  
        @Override
        public void handle(AsyncResult<T> event) {
        	Throwable thr = null;
            if(wCtx != null) {
                TraceContextManager.attach(wCtx);
            } 
            try {
                asyncResultHandler.handle(event);
            } catch(Throwable t) {
            	thr = t;
            	throw t;
            } finally {
                try {
                    if(wCtx != null) {
                        // Attached again after the handler returns, so the error lands on this
                        // trace even if the handler changed the thread's trace; thr is null on a
                        // normal return.
                        TraceContextManager.attach(wCtx);
                        wCtx.thread = Thread.currentThread();
                        
                        wCtx.handleMethodErrorStack(thr);
                    }
                    TraceContextManager.detach();
                } catch(Throwable t) {
                	// Bookkeeping failures are only logged, so they cannot replace the handler's
                	// own exception that was rethrown above.
                	Logger.println("vertx-3.9.0", t.getMessage());
                }
	        }
		}
	}
	
    <T> void executeBlocking(Handler<Future<T>> blockingCodeHandler, Handler<AsyncResult<T>> resultHandler,
			Executor exec, TaskQueue queue, PoolMetrics metrics) {

		TraceContext wCtx = TraceContextManager.getLocalContext();
		if (resultHandler != null) {
			resultHandler = new WeaveAsyncResultHandler<T>(wCtx, resultHandler);
		}

		OriginMethod.call();
	}

	@Override
	public void reportException(Throwable t) {
		String txidStr = get("WTP-TXID");
		if (txidStr != null) {
			// An id that is not a number gives 0, which names no transaction.
			long txid = CastUtil.clong(txidStr);
			TraceContext wCtx = TraceContextManager.getContext(txid);
			if (wCtx != null) {
				wCtx.handleMethodErrorStack(t);
			}
		}
		OriginMethod.call();
	}
}
