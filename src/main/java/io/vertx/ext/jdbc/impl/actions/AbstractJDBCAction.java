/*
 * Runs Vert.x JDBC actions under the agent's transaction trace. Both handle and execute read the
 * transaction id stored under "WTP-TXID" in the action's context, look up the matching trace,
 * attach it to the current thread and record that thread on it. handle detaches once the original
 * body ends. execute instead wraps the caller's result handler before running the original body.
 */
package io.vertx.ext.jdbc.impl.actions;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;
import io.vertx.core.impl.TaskQueue;

import java.sql.Connection;
import java.sql.SQLException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public abstract class AbstractJDBCAction<T> {
    
    protected Vertx vertx;
    protected ContextInternal ctx;
    
    /**
     * Pairs the caller's handler with the trace found in execute; delivering a result just
     * forwards it to the caller's handler.
     */
    class WeaveResultHandler implements Handler<AsyncResult<T>> {

        TraceContext wCtx;
        Handler<AsyncResult<T>> resultHandler;
        
        public WeaveResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> resultHandler) {
            this.wCtx = wCtx;
            this.resultHandler = resultHandler;
        }
        
        @Override
        public void handle(AsyncResult<T> result) {
            resultHandler.handle(result);
        }
    }
    
    /**
     * The trace stays attached only while the original body runs; with no id, or no trace for it,
     * the body runs with nothing attached, and detach still runs.
     */
    private void handle(Connection conn, Promise<T> future) {
        String txidStr = ctx.get("WTP-TXID");
        if(txidStr != null) {            
            // An id that is not a number gives 0, which names no transaction.
            long txid = CastUtil.clong(txidStr);            
            TraceContext wCtx = TraceContextManager.getContext(txid);     
            
            if(wCtx != null) {
                TraceContextManager.attach(wCtx);
                // Records the thread now doing the transaction's work, which can differ from the
                // thread that began it.
                wCtx.thread = Thread.currentThread();                
            }
        }
        try {
            OriginMethod.call();
        } finally {
            // Detached so the pooled worker thread does not carry this trace into unrelated work.
            TraceContextManager.detach();
        }
    }

    public void execute(Connection conn, TaskQueue statementsQueue, Handler<AsyncResult<T>> resultHandler) {
    	
        String txidStr = ctx.get("WTP-TXID");
        TraceContext wCtx = null;
        if(txidStr != null) {            
            long txid = CastUtil.clong(txidStr);            
            wCtx = TraceContextManager.getContext(txid);     
            
            if(wCtx != null) {
                TraceContextManager.attach(wCtx);
                wCtx.thread = Thread.currentThread();                                
            }
        }
        // Wrapped even when no trace was found, in which case wCtx is null.
        resultHandler = new WeaveResultHandler(wCtx, resultHandler);
        
       OriginMethod.call();
    }
    
    public abstract T execute(Connection conn) throws SQLException;
}
