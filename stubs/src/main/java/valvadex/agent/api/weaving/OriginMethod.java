package valvadex.agent.api.weaving;

/**
 * Stand-in for the valvadex agent: stands for the original body of a woven method; the weaver
 * replaces each call, so this one runs only in a class that was not woven.
 */
public final class OriginMethod {
    private OriginMethod() {
    }

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() reached in a class that was not woven");
    }
}
