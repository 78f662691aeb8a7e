package valvadex.agent.api.trace;

import valvadex.agent.Report;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.DateUtil;

/** Stand-in for the valvadex agent: starts and ends transactions. */
public final class TxTrace {
    private TxTrace() {
    }

    /** A new live transaction, attached to the current thread. */
    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name);
        TraceContextManager.LIVE.put(ctx.txid, ctx);
        Report.line(ctx.txid, "start " + name);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    /** Ends the transaction once, with thr or else the error recorded to end it. */
    public static void endTx(TraceContext ctx, Throwable thr) {
        if (ctx == null || TraceContextManager.LIVE.remove(ctx.txid) == null) {
            return;
        }
        Throwable error = thr != null ? thr : ctx.exception;
        Report.line(ctx.txid, "end " + ctx.name + " " + (DateUtil.nanoToMillis() - ctx.startTime) + "ms"
                + (error == null ? "" : " error " + error));
    }
}
