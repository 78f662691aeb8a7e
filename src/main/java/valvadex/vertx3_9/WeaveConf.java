package valvadex.vertx3_9;

/**
 * The module's settings, each read once from the system property of the same name; all default to
 * false.
 */
public class WeaveConf {
	/** The transaction id also travels in the message's "WTP-TXID" header. */
	public static boolean _set_vertx_event_bus_message_header_enabled = Boolean.getBoolean("_set_vertx_event_bus_message_header_enabled");
	/** The send, receive and handle steps of event bus messages are recorded. */
	public static boolean trace_vertx_event_bus_message_enabled = Boolean.getBoolean("trace_vertx_event_bus_message_enabled");
	/** With the flag above, the steps of messages to generated ("__vertx.") addresses too. */
	public static boolean trace_vertx_event_bus_generated_message_enabled = Boolean.getBoolean("trace_vertx_event_bus_generated_message_enabled");
}
