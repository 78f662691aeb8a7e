package valvadex.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the valvadex agent: what it traced, a line per event on standard output, each kept
 * in {@link #LINES} too.
 */
public final class Report {
    public static final List<String> LINES = new CopyOnWriteArrayList<>();

    private Report() {
    }

    public static void line(long txid, String event) {
        String line = "tx " + txid + " " + event;
        LINES.add(line);
        System.out.println("[valvadex] " + line);
    }
}
