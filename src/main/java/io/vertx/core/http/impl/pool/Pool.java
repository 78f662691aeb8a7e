/*
 * Records a failed HTTP client connection on the agent trace of the transaction whose id the
 * pool's context holds under "WTP-TXID". It then lets the pool's own failure handling run as
 * usual.
 */
package io.vertx.core.http.impl.pool;

import io.vertx.core.impl.ContextInternal;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public class Pool<C> {
    
    private ContextInternal context;
    private ConnectionProvider<C> connector;
    
    private void connectFailed(Pool<C>.Holder holder, Throwable cause) {
        String txidStr = context.get("WTP-TXID");
        if (txidStr != null) {
            long txid = CastUtil.clong(txidStr);
            TraceContext ctx = TraceContextManager.getContext(txid);
            if (ctx != null) {
                ctx.handleHttpcErrorStack(cause);
            }
        }
        // Runs after the bookkeeping, so the error is recorded before the original failure
        // handling runs.
        OriginMethod.call();
    }
    
    @Weaving
    public abstract class Holder implements ConnectionListener<C> {        
        
    }
}
