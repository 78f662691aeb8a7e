package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Report;

/** Stand-in for the valvadex agent: the live transactions, and the one bound to each thread. */
public final class TraceContextManager {
    public static final Map<Long, TraceContext> LIVE = new ConcurrentHashMap<>();
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<>();

    private TraceContextManager() {
    }

    public static TraceContext getContext(long txid) {
        return LIVE.get(txid);
    }

    public static void attach(TraceContext ctx) {
        if (ctx != null && LOCAL.get() != ctx) {
            Report.line(ctx.txid, "attach " + Thread.currentThread().getName());
        }
        LOCAL.set(ctx);
    }

    public static void detach() {
        LOCAL.remove();
    }

    /** The transaction bound to this thread, while it is live. */
    public static TraceContext getLocalContext() {
        TraceContext ctx = LOCAL.get();
        return ctx == null ? null : LIVE.get(ctx.txid);
    }
}
