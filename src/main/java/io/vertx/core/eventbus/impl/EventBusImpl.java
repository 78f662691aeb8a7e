/*
 * Carries a trace transaction id across event bus sends and deliveries, keeping it under the key
 * "WTP-TXID" in Vert.x contexts and optionally in message headers. sendOrPubInternal reads the id
 * from the current context, attaches the matching TraceContext and copies the id onward. It also
 * wraps any reply handler so that the reply ends the transaction. deliverToHandler copies the id
 * into the target handler's context, and deliverMessageLocally records the receipt through
 * processReceiveMessage. Tracing errors are logged and swallowed, and the send and delivery
 * methods still call OriginMethod.call().
 */
package io.vertx.core.eventbus.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.impl.utils.ConcurrentCyclicSequence;
import io.vertx.core.spi.metrics.EventBusMetrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.vertx3_9.WeaveConf;

@Weaving
public abstract class EventBusImpl implements EventBus {
  protected VertxInternal vertx;
  protected EventBusMetrics metrics;

  /**
   * Wraps a reply handler so the reply runs with the sender's TraceContext attached, then records
   * the outcome and ends that transaction once it returns or throws.
   */
  class WeaveReplyHandler<T> implements Handler<AsyncResult<Message<T>>> {
    Handler<AsyncResult<Message<T>>> asyncResultHandler;
    TraceContext wCtx;
    
    public WeaveReplyHandler(TraceContext wCtx, Handler<AsyncResult<Message<T>>> asyncResultHandler) {
      this.asyncResultHandler = asyncResultHandler;
      this.wCtx = wCtx;
    }

    @Override
    public void handle(AsyncResult<Message<T>> result) {
      if (wCtx != null) {
	    TraceContextManager.attach(wCtx);
      }

      Throwable thr = null;
      try {
        asyncResultHandler.handle(result);
      } catch (Throwable t) {
        thr = t;
        // Rethrown so the caller still sees the failure; the finally block records it on the trace
        // first.
        throw t;	
      } finally {      
        try {
          if (wCtx != null) {
            wCtx.thread = Thread.currentThread();
            wCtx.exception = thr;
            wCtx.handleMethodErrorStack(thr);
          }
	  // The transaction ends here because sendOrPubInternal suspended it when wrapping the
	  // handler, which makes the reply its end point.
	  TxTrace.endTx(wCtx, thr);
	  TraceContextManager.detach();
	} catch (Throwable t) {
	  Logger.println("vertx-3.9.0", t.getMessage());
	}
      }
    }
  }
  

  protected ConcurrentMap<String, ConcurrentCyclicSequence<HandlerHolder>> handlerMap = new ConcurrentHashMap<>();

  
  public <T> void sendOrPubInternal(MessageImpl message, DeliveryOptions options, Handler<AsyncResult<Message<T>>> replyHandler) {
    try {
      if (message != null) {
        // A missing current context makes this throw; the catch below logs it and the send goes
        // ahead untraced.
        String txidStr = vertx.getContext().get("WTP-TXID");
        if (txidStr != null) {
          // A non-numeric id throws NumberFormatException, which is handled the same way.
          long txid = Long.valueOf(txidStr);
          TraceContext wCtx = TraceContextManager.getContext(txid);
          if (wCtx != null) {
            TraceContextManager.attach(wCtx);
	    wCtx.thread = Thread.currentThread(); 
	    
            // Copied to the bus context so processReceiveMessage can find the id after local
            // delivery.
            message.bus.vertx.getContext().put("WTP-TXID", txidStr);
            if (WeaveConf._set_vertx_event_bus_message_header_enabled) {
              if (message.headers != null) {
                // The header lets HandlerRegistration.handle recover the id from the message
                // itself.
                message.headers.set("WTP-TXID", txidStr);
              }
            }
            if (replyHandler != null) {
              // Suspended so that deliver in HandlerRegistration only traces the handling and
              // leaves ending the transaction to WeaveReplyHandler.
              wCtx.suspendTraceContext();
              replyHandler = new WeaveReplyHandler<T>(wCtx, replyHandler);
            }
          } else {
            // The id names no live transaction, so it is dropped and later calls do not look it up
            // again.
            vertx.getContext().remove("WTP-TXID");
          }
        }
      }
    } catch (Throwable t) {
        Logger.println("vertx-3.9.0", t.getMessage());
    }
    
    OriginMethod.call();
  }

  
  protected boolean isMessageLocal(MessageImpl msg) {
    return true;
  }
  
  protected ReplyException deliverMessageLocally(MessageImpl msg) {
    ReplyException out = (ReplyException)OriginMethod.call();

    // Runs after delivery so that a returned ReplyException is added to the trace's error stack.
    processReceiveMessage(msg, out);
   
    return out;
  }

  
  private <T> void deliverToHandler(MessageImpl msg, HandlerHolder<T> holder) {
    try {
      String txidStr = vertx.getContext().get("WTP-TXID");

      if (txidStr != null) {
        long txid = CastUtil.clong(txidStr);
	TraceContext ctx = TraceContextManager.getContext(txid);
        if (ctx == null) {
	  vertx.getContext().remove("WTP-TXID");       
	} else {
          // deliver in HandlerRegistration checks the holder's context for this id before it
          // attaches the trace.
          holder.getContext().put("WTP-TXID", txidStr);
          // Separate try blocks keep a failure here from skipping the header copy.
          try {
            msg.bus.vertx.getContext().put("WTP-TXID", txidStr);
          } catch (Throwable t) {
            Logger.println("vertx-3.9.0", t.getMessage());
          }
          try {
            if (WeaveConf._set_vertx_event_bus_message_header_enabled) {
              if (msg.headers != null) {
                msg.headers.set("WTP-TXID", txidStr);
              }
            }
          } catch (Throwable t) {
            Logger.println("vertx-3.9.0", t.getMessage());
          }
        }
      }
    } catch (Throwable t) {
        Logger.println("vertx-3.9.0", t.getMessage());
    }
    
    OriginMethod.call();
  }
  
  @Weaving
  protected class OutboundDeliveryContext<T> {

    public MessageImpl message;
    public DeliveryOptions options;
    public Iterator<Handler<DeliveryContext>> iter;
    private HandlerRegistration<T> handlerRegistration;
    private MessageImpl replierMessage;	
  }
  
  
  private void processReceiveMessage(MessageImpl msg, ReplyException out) {
    try {
      Object txidObj = msg.bus.vertx.getContext().get("WTP-TXID");
      // Only nonzero ids are looked up; an id with no live transaction is removed from the bus
      // context below.
      long txid = CastUtil.clong(txidObj);
      if (txid != 0) {
	TraceContext ctx = TraceContextManager.getContext(txid);
        if (ctx != null) {
          TraceContextManager.attach(ctx);
          if (out != null) {
            ctx.handleMethodErrorStack(out);
          }
          ctx.thread = Thread.currentThread();

          if (WeaveConf.trace_vertx_event_bus_message_enabled) {
            if (msg.address() != null && msg.address().length() > 0) {
              boolean isGenerated = false;
              // For example, the address "__vertx.reply.5" is traced as "generated address:
              // __vertx.reply.5", and only when the generated-message flag is also on.
              if (msg.address.startsWith("__vertx.")) {
                isGenerated = true;
              }
              if (isGenerated == false) {
                TxMessage.trace(ctx, "received message", msg.address());
              } else if (WeaveConf.trace_vertx_event_bus_generated_message_enabled) {
            	  TxMessage.trace(ctx, "received message", "generated address: " + msg.address());
              }
            }
          }
	} else {
          msg.bus.vertx.getContext().remove("WTP-TXID");
        }
      }
    } catch (Throwable t) {
        Logger.println("vertx-3.9.0", t.getMessage());
    }
  }

}
