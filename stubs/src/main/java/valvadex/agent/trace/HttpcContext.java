package valvadex.agent.trace;

/** Stand-in for the valvadex agent: one HTTP call, open on its transaction. */
public class HttpcContext {
    public final TraceContext ctx;

    public HttpcContext(TraceContext ctx) {
        this.ctx = ctx;
    }
}
