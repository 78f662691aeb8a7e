package valvadex.agent.api.trace;

import valvadex.agent.Report;
import valvadex.agent.trace.TraceContext;

/** Stand-in for the valvadex agent: message steps of a transaction. */
public final class TxMessage {
    private TxMessage() {
    }

    public static void trace(TraceContext ctx, String title, String message) {
        if (ctx != null) {
            Report.line(ctx.txid, "step " + title + ": " + message);
        }
    }

    public static void trace(TraceContext ctx, String title, String message, int elapsed) {
        trace(ctx, title, message + " (" + elapsed + "ms)");
    }
}
