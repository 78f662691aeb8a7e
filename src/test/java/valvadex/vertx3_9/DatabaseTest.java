/*
 * Checks that calls made through the shared JDBC and Mongo clients run with the request's
 * transaction attached to the thread that does the work, and that nothing is attached when there
 * is no transaction. An in-memory MongoServer and an in-memory H2 database, both set up once for
 * the class, back the clients; attachedTxid reads what TraceContextManager holds for the current
 * thread and gives "null" when nothing is there.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static valvadex.vertx3_9.Traces.VERTX;
import static valvadex.vertx3_9.Traces.await;
import static valvadex.vertx3_9.Traces.fetch;
import static valvadex.vertx3_9.Traces.get;
import static valvadex.vertx3_9.Traces.listen;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.sql.SQLConnection;

import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class DatabaseTest {
	static MongoServer mongoServer;
	static MongoClient mongo;
	static JDBCClient jdbc;

	@BeforeClass
	public static void connect() {
		// bindAndGetConnectionString binds the in-memory server and returns the connection string
		// that the client is given.
		mongoServer = new MongoServer(new MemoryBackend());
		mongo = MongoClient.createShared(VERTX, new JsonObject().put("db_name", "test")
				.put("connection_string", mongoServer.bindAndGetConnectionString()));
		// In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open,
		// so the table outlives each connection.
		jdbc = JDBCClient.createShared(VERTX, new JsonObject().put("driver_class", "org.h2.Driver")
				.put("url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1"));
	}

	@AfterClass
	public static void shutdown() {
		mongoServer.shutdownNow();
	}

	/** On one worker thread, so the last blocking task runs where the statements ran and finds no transaction left there. */
	@Test
	public void jdbcStatementsRunInTransactionOnWorker() throws Exception {
		CompletableFuture<Integer> port = new CompletableFuture<>();
		VERTX.deployVerticle(new AbstractVerticle() {
			@Override
			public void start() {
				vertx.createHttpServer().requestHandler(req -> jdbc.getConnection(c -> {
					SQLConnection conn = c.result();
					// The statements are chained in callbacks, so each one starts only after the
					// previous one finished; MERGE with KEY (id) updates row 1 if it exists, so a
					// second run still leaves one row.
					conn.execute("CREATE TABLE IF NOT EXISTS item (id INT PRIMARY KEY, name VARCHAR(20))", created ->
						conn.updateWithParams("MERGE INTO item KEY (id) VALUES (?, ?)", new JsonArray().add(1).add("one"), merged ->
							conn.queryWithParams("SELECT name FROM item WHERE id = ?", new JsonArray().add(1), rows ->
								vertx.<String>executeBlocking(left -> left.complete(attachedTxid()), left -> {
									conn.close();
									// The answer is the selected name and the id found on the
									// worker after the statements, for example "one null".
									req.response().end(rows.result().getResults().get(0).getString(0) + " " + left.result());
								}))));
				})).listen(0, ar -> port.complete(ar.result().actualPort()));
			}
		}, new DeploymentOptions().setWorkerPoolName("jdbc").setWorkerPoolSize(1));
		// "one" shows the row was read back; "null" shows no transaction stayed attached to the
		// single worker thread.
		assertEquals("one null", fetch(get(port), "/jdbc"));
		String txid = await("tx \\d+ start /jdbc").split(" ")[1];
		// The attach line must name the same transaction; the regex accepts any number after
		// "jdbc-".
		await("tx " + txid + " attach jdbc-\\d+");
	}

	@Test
	public void jdbcIdNotNumberStillRunsStatement() throws Exception {
		// Runs a query on a context whose "WTP-TXID" entry is not a number; the test passes only
		// if the query still completes with 1.
		CompletableFuture<Integer> one = new CompletableFuture<>();
		Context context = VERTX.getOrCreateContext();
		context.runOnContext(v -> {
			context.put("WTP-TXID", "not-a-number");
			jdbc.getConnection(c -> c.result().query("SELECT 1", rows -> {
				c.result().close();
				one.complete(rows.result().getResults().get(0).getInteger(0));
			}));
		});
		assertEquals(1, (int) get(one));
	}

	/** Each operation is called with nothing attached to the thread: it attaches the caller's transaction. */
	@Test
	public void mongoOperationsRunInTransaction() throws Exception {
		int port = listen(req -> {
			StringBuilder attached = new StringBuilder();
			// Each call is made after a detach, so any id found right after it was attached by the
			// call itself.
			TraceContextManager.detach();
			mongo.insert("things", new JsonObject().put("name", "one"), id -> {
				TraceContextManager.detach();
				mongo.find("things", new JsonObject(), found -> {
					TraceContextManager.detach();
					mongo.count("things", new JsonObject(), count ->
						req.response().end(attached + " " + found.result().size() + " " + count.result()));
					// The appends run after each call returns, innermost last in time: the
					// insert's check runs first, then the find's, then the count's, so the string
					// reads in call order.
					attached.append(attachedTxid());
				});
				attached.append(attachedTxid()).append(',');
			});
			attached.append(attachedTxid()).append(',');
		});
		String answer = fetch(port, "/mongo");
		String txid = await("tx \\d+ start /mongo").split(" ")[1];
		// Example: with id 12 the answer is "12,12,12 1 1": three attachments, one document found
		// and a count of 1.
		assertEquals(txid + "," + txid + "," + txid + " 1 1", answer);
	}

	/** From a thread without context, then with an id that names no live transaction. */
	@Test
	public void mongoOutsideTransactionAttachesNothing() throws Exception {
		CompletableFuture<Long> count = new CompletableFuture<>();
		// The test thread has no Vert.x context, so there is no id to attach; the collection
		// "others" is empty, so the count is 0.
		TraceContextManager.detach();
		mongo.count("others", new JsonObject(), r -> count.complete(r.result()));
		assertEquals("null", attachedTxid());
		assertEquals(0, (long) get(count));

		CompletableFuture<String> stale = new CompletableFuture<>();
		Context context = VERTX.getOrCreateContext();
		context.runOnContext(v -> {
			String[] attached = new String[1];
			// "999999" parses as a number but is expected to name no live transaction, so nothing
			// is attached and the count still answers 0.
			context.put("WTP-TXID", "999999");
			TraceContextManager.detach();
			mongo.count("others", new JsonObject(), r -> stale.complete(attached[0] + " " + r.result()));
			attached[0] = attachedTxid();
		});
		assertEquals("null 0", get(stale));
	}

	private static String attachedTxid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? "null" : String.valueOf(ctx.txid);
	}
}
