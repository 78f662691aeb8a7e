package valvadex.agent;

/** Stand-in for the valvadex agent: its log, on standard error. */
public final class Logger {
    private Logger() {
    }

    public static void println(String id, String message) {
        System.err.println("[valvadex] " + id + " " + message);
    }

    public static void println(String id, int level, Throwable t) {
        println(id, "(" + level + ") " + t);
    }
}
