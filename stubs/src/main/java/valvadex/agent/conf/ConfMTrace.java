package valvadex.agent.conf;

/** Stand-in for the valvadex agent: the multi-trace settings. */
public final class ConfMTrace {
    public static boolean mtrace_enabled = Boolean.getBoolean("mtrace_enabled");
    public static String _trace_mtrace_poid_key = "x-valvadex-poid";
    public static String _trace_mtrace_spec_key1 = "x-valvadex-spec1";
    public static String _trace_mtrace_caller_key = "x-valvadex-caller";

    private ConfMTrace() {
    }
}
