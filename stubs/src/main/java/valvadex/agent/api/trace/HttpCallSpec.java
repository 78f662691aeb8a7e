package valvadex.agent.api.trace;

/** Stand-in for the valvadex agent: what an HTTP call is made to. */
public class HttpCallSpec {
    public String driver;
    public String host;
    public int port;
    public String url;
    public long stepId;
}
