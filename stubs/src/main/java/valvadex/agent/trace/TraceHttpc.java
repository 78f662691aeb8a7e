package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;

/** Stand-in for the valvadex agent: gives a transaction its multi-trace id before its first call. */
public final class TraceHttpc {
    private TraceHttpc() {
    }

    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0) {
            ctx.mtid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        }
    }
}
