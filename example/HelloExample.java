import io.vertx.core.Vertx;

/**
 * The example: an HTTP server, on the port the system property "port" gives (8080 by default), whose
 * handler asks an event-bus consumer and answers with its reply.
 */
public class HelloExample {
	/**
	 * The system property "port" chooses the port; without it the server listens on 8080.
	 */
	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();
		vertx.eventBus().consumer("greeter", message -> message.reply("hello " + message.body()));
		// A failed request, such as one with no consumer, answers with the failure's text instead
		// of a reply body.
		vertx.createHttpServer().requestHandler(request -> vertx.eventBus().<String>request("greeter", request.path(),
				reply -> request.response().end(reply.succeeded() ? reply.result().body() + "\n" : reply.cause() + "\n")))
			.listen(Integer.getInteger("port", 8080));
	}
}
