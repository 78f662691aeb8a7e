/*
 * Makes each MongoDB client operation run under the agent trace of the current Vert.x transaction,
 * then returns the original method's result cast to the declared type. Every woven operation calls
 * attachTraceContext first; it finds the transaction id stored under "WTP-TXID" in the Vert.x
 * context and attaches the matching trace to the calling thread. Failures while looking up the
 * trace are logged and never stop the operation.
 */
package io.vertx.ext.mongo.impl;

import com.mongodb.async.client.DistinctIterable;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.ReadStream;
import io.vertx.ext.mongo.AggregateOptions;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.ext.mongo.BulkWriteOptions;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.IndexOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.MongoClientBulkWriteResult;
import io.vertx.ext.mongo.MongoClientDeleteResult;
import io.vertx.ext.mongo.MongoClientUpdateResult;
import io.vertx.ext.mongo.UpdateOptions;
import io.vertx.ext.mongo.WriteOption;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class MongoClientImpl {
	
	/**
	 * The only state attachTraceContext reads; while it is null, nothing is attached and
	 * operations run untraced.
	 */
	private Vertx vertx;
  
  public MongoClientImpl(Vertx vertx, JsonObject config, String dataSourceName) {
  }

  /**
   * Attaching comes first, so the driver call the original body starts is made with the caller's
   * trace on the thread.
   */
  public MongoClient saveWithOptions(String collection, JsonObject document, WriteOption writeOption, Handler<AsyncResult<String>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient insertWithOptions(String collection, JsonObject document, WriteOption writeOption, Handler<AsyncResult<String>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient updateCollectionWithOptions(String collection, JsonObject query, JsonObject update, UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
    
  }

  public MongoClient replaceDocumentsWithOptions(String collection, JsonObject query, JsonObject replace, UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient findWithOptions(String collection, JsonObject query, FindOptions options, Handler<AsyncResult<List<JsonObject>>> resultHandler) {
	  attachTraceContext();    
    return (MongoClient) OriginMethod.call();
  }

  /**
   * The trace is attached when the stream is created; items read from it later are delivered
   * outside this method.
   */
  public ReadStream<JsonObject> findBatchWithOptions(String collection, JsonObject query, FindOptions options) {
	  attachTraceContext();
    return (ReadStream<JsonObject>) OriginMethod.call();
  }

  public MongoClient findOne(String collection, JsonObject query, JsonObject fields, Handler<AsyncResult<JsonObject>> resultHandler) {        
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient  findOneAndUpdateWithOptions(String collection, JsonObject query, JsonObject update, FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient  findOneAndReplaceWithOptions(String collection, JsonObject query, JsonObject replace, FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient findOneAndDeleteWithOptions(String collection, JsonObject query, FindOptions findOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
   
  }

  public MongoClient count(String collection, JsonObject query, Handler<AsyncResult<Long>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient removeDocumentsWithOptions(String collection, JsonObject query, WriteOption writeOption, Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient removeDocumentWithOptions(String collection, JsonObject query, WriteOption writeOption, Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }
  
  public MongoClient bulkWriteWithOptions(String collection,
                                          List<BulkOperation> operations,
                                          BulkWriteOptions bulkWriteOptions,
                                          Handler<AsyncResult<MongoClientBulkWriteResult>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient createCollection(String collection, Handler<AsyncResult<Void>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient getCollections(Handler<AsyncResult<List<String>>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient dropCollection(String collection, Handler<AsyncResult<Void>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient createIndexWithOptions(String collection, JsonObject key, IndexOptions options, Handler<AsyncResult<Void>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient listIndexes(String collection, Handler<AsyncResult<JsonArray>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient dropIndex(String collection, String indexName, Handler<AsyncResult<Void>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient runCommand(String commandName, JsonObject command, Handler<AsyncResult<JsonObject>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  public MongoClient distinctWithQuery(String collection, String fieldName, String resultClassname, JsonObject query, Handler<AsyncResult<JsonArray>> resultHandler) {
	  attachTraceContext();
    return (MongoClient) OriginMethod.call();
  }

  /**
   * Same as the other stream-returning calls: batchSize only reaches the original body, and
   * attaching does not depend on it.
   */
  public ReadStream<JsonObject> distinctBatchWithQuery(String collection, String fieldName, String resultClassname, JsonObject query, int batchSize) {
	  attachTraceContext();
    return (ReadStream<JsonObject>) OriginMethod.call();
  }
  
  public ReadStream<JsonObject> aggregateWithOptions(String collection, JsonArray pipeline, AggregateOptions options) {
	  attachTraceContext();
    return (ReadStream<JsonObject>) OriginMethod.call();
  }

  /**
   * This private helper is woven too, so it attaches the trace itself rather than relying on its
   * caller.
   */
  private DistinctIterable<?> findDistinctValuesWithQuery(String collection, String fieldName, String resultClassname, JsonObject query) throws ClassNotFoundException {
	  attachTraceContext();
    return (DistinctIterable<?>) OriginMethod.call();
  }
  
  /**
   * Looks up the trace in three steps, each able to stop early: vertx, then context, then a
   * non-empty id.
   */
  private void attachTraceContext() {
	  
	 try {
		if(vertx != null) {
			// getOrCreateContext gives the current context when called on a Vert.x thread;
			// elsewhere it can give a fresh context without the id, and then nothing is attached.
			Context context = vertx.getOrCreateContext();
			if(context != null) {			
				String txidStr = context.get("WTP-TXID");
				// An empty id is skipped here instead of failing in the parse below.
				if(txidStr != null && txidStr.length() > 0) {					
					// A non-numeric id such as "abc" makes Long.valueOf throw
					// NumberFormatException; the catch below logs it and leaves nothing attached.
					long txid = Long.valueOf(txidStr);            
					TraceContext ctx = TraceContextManager.getContext(txid);     
					
					if(ctx != null) {
						// The trace stays attached after this method returns, so the original body
						// that follows runs with it.
						TraceContextManager.attach(ctx);                                 
					}
				}
			}
		}
	 }catch(Throwable t) {
		 // Logged and swallowed, so a failed lookup never stops the Mongo operation that called
		 // this.
		 Logger.println("vertx-3.9.0", t.getMessage());
	 }
  }
}
