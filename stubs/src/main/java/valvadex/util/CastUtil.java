package valvadex.util;

/** Stand-in for the valvadex agent's cast helper. */
public final class CastUtil {
    private CastUtil() {
    }

    /** The value as a long; 0 for what is not a number. */
    public static long clong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
