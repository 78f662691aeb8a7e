package valvadex.agent.api.trace;

import valvadex.agent.Report;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Stand-in for the valvadex agent: HTTP calls made inside a transaction. */
public final class TxHttpC {
    private TxHttpC() {
    }

    /** Opens a call on the transaction attached to the current thread; null where none is. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || spec == null) {
            return null;
        }
        Report.line(ctx.txid, "httpc start " + spec.driver + " " + spec.host + ":" + spec.port + spec.url
                + " step " + spec.stepId);
        return new HttpcContext(ctx);
    }

    public static void endHttpCall(HttpcContext call, int status, String message, Throwable thr) {
        if (call != null) {
            Report.line(call.ctx.txid, "httpc end " + status + " " + message + (thr == null ? "" : " error " + thr));
        }
    }
}
