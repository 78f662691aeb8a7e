package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/** Stand-in for the valvadex agent: one HTTP call, open on its transaction. */
public class HttpcContext {
    public final TraceContext ctx;
    public final HttpCallSpec spec;

    public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
        this.ctx = ctx;
        this.spec = spec;
    }
}
