package valvadex.util;

/** Stand-in for the valvadex agent's clock. */
public final class DateUtil {
    private DateUtil() {
    }

    public static long nanoToMillis() {
        return System.nanoTime() / 1000000L;
    }
}
