package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Report;
import valvadex.util.DateUtil;

/** Stand-in for the valvadex agent: one transaction, live from TxTrace.startTx to TxTrace.endTx. */
public class TraceContext {
    private static final AtomicLong TXIDS = new AtomicLong();
    private static final AtomicLong STEPIDS = new AtomicLong();

    public final long txid = TXIDS.incrementAndGet();
    public final String name;
    public final long startTime = DateUtil.nanoToMillis();
    public volatile Thread thread = Thread.currentThread();
    public volatile Throwable exception;
    public volatile long mtid;
    private volatile boolean suspended;
    private final Map<String, Object> extraFields = new ConcurrentHashMap<>();

    public TraceContext(String name) {
        this.name = name;
    }

    public void handleMethodErrorStack(Throwable t) {
        error("method", t);
    }

    /** Records the error that ends the transaction when endTx is given none. */
    public void handleEndTxErrorStack(Throwable t) {
        if (t != null) {
            exception = t;
        }
        error("end", t);
    }

    public void handleHttpcErrorStack(Throwable t) {
        error("httpc", t);
    }

    private void error(String kind, Throwable t) {
        if (t != null) {
            Report.line(txid, "error " + kind + " " + t);
        }
    }

    /** Keeps the transaction open past the handler that would end it; its reply ends it. */
    public void suspendTraceContext() {
        suspended = true;
        Report.line(txid, "suspend");
    }

    public boolean isSuspended() {
        return suspended;
    }

    public Map<String, Object> extraFields() {
        return extraFields;
    }

    public String transferSPEC_URL1() {
        return name;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public static long getNextCallerStepId() {
        return STEPIDS.incrementAndGet();
    }

    /** The multi-trace id of the transaction attached to this thread. */
    public static String transferPOID() {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? null : Long.toString(ctx.mtid);
    }
}
