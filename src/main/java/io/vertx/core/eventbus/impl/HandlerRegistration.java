/*
 * Ties event bus message handling to trace transactions keyed by the "WTP-TXID" id. The
 * constructor attaches the transaction found in the current context and wraps the result handler
 * passed in. handle attaches a transaction found in the message header, then one found in the
 * event bus context. deliver attaches the transaction when the handler's context carries an id,
 * and otherwise starts a new one for non-generated addresses. It runs the handler between metrics
 * begin and end calls, then ends the transaction or, if it is suspended, only traces the step.
 */
package io.vertx.core.eventbus.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.impl.ContextInternal;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.spi.metrics.EventBusMetrics;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.vertx3_9.WeaveConf;

@Weaving
public class HandlerRegistration<T> {
  /**
   * Wraps a result handler so it runs with the captured TraceContext attached; unlike the reply
   * wrapper in EventBusImpl, it records the outcome but does not end the transaction.
   */
  class WeaveAsyncResultHandler implements Handler<AsyncResult<Message<T>>> {
    Handler<AsyncResult<Message<T>>> asyncResultHandler;
    TraceContext wCtx;

    public WeaveAsyncResultHandler(TraceContext wCtx, Handler<AsyncResult<Message<T>>> asyncResultHandler) {
      this.asyncResultHandler = asyncResultHandler;
      this.wCtx = wCtx;
    }

    @Override
    public void handle(AsyncResult<Message<T>> result) {
      Throwable thr = null;

      if (wCtx != null) {
        TraceContextManager.attach(wCtx);
      }
      try {
        asyncResultHandler.handle(result);
      } catch (Throwable t) {
        thr = t;
        // Rethrown after being kept for the finally block.
        throw t;
      } finally {
        try {
          if (wCtx != null) {
            // Attached again so that wCtx is the current trace while the outcome is written,
            // whatever the handler attached meanwhile.
            TraceContextManager.attach(wCtx);
            wCtx.thread = Thread.currentThread();
            wCtx.exception = thr;
            wCtx.handleMethodErrorStack(thr);
          }
          TraceContextManager.detach();
        } catch (Throwable t) {
          valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
        }
      }
    }
  }

  private static final Logger log = LoggerFactory.getLogger(HandlerRegistration.class);

  private Vertx vertx;
  private EventBusMetrics metrics;
  private EventBusImpl eventBus;
  private Handler<AsyncResult<Message<T>>> asyncResultHandler;
  private ContextInternal handlerContext;
  private Object metric;

  public HandlerRegistration(Vertx vertx, EventBusMetrics metrics, EventBusImpl eventBus, String address,
      String repliedAddress, boolean localOnly, Handler<AsyncResult<Message<T>>> asyncResultHandler, long timeout) {

    ContextInternal context = eventBus.vertx.getContext();
    // A null context leaves tracing off instead of throwing.
    String txidStr = context == null ? null : context.get("WTP-TXID");
    if (txidStr != null) {
      long txid = CastUtil.clong(txidStr);
      TraceContext wCtx = TraceContextManager.getContext(txid);
      if (wCtx != null) {
        asyncResultHandler = new WeaveAsyncResultHandler(wCtx, asyncResultHandler);
        TraceContextManager.attach(wCtx);
      }
    }
  }


  public void handle(Message<T> message) {
    try {
      if (WeaveConf._set_vertx_event_bus_message_header_enabled) {
        if (message != null) {
          // The header path runs only when headers are enabled, but the context lookup below runs
          // regardless, so when both find a transaction the context's attach comes second.
          String txidStr = message.headers().get("WTP-TXID");
          if (txidStr != null) {
            // A non-numeric id throws and is logged, so the message is still handled.
            long txid = Long.valueOf(txidStr);
            TraceContext wCtx = TraceContextManager.getContext(txid);
            if (wCtx != null) {
              TraceContextManager.attach(wCtx);
              wCtx.thread = Thread.currentThread();
            }
          }
        }
      }
    } catch (Throwable t) {
      valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
    }

    try {
      String txidStr = eventBus.vertx.getContext().get("WTP-TXID");
      if (txidStr != null) {
        long txid = Long.valueOf(txidStr);
        TraceContext wCtx = TraceContextManager.getContext(txid);
        if (wCtx != null) {
          TraceContextManager.attach(wCtx);
          wCtx.thread = Thread.currentThread();
        }
      }
    } catch (Throwable t) {
      valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
    }

    OriginMethod.call();
  }


  private void deliver(Handler<Message<T>> theHandler, Message<T> message, ContextInternal context) {
    TraceContext ctx = null;
    try {
      // The handler's context must hold an id, as placed by deliverToHandler, but the id actually
      // used comes from the event bus's current context.
      if (context.get("WTP-TXID") != null) {
        String txidStr = eventBus.vertx.getContext().get("WTP-TXID");
        if (txidStr != null) {
          long txid = Long.valueOf(txidStr);
          ctx = TraceContextManager.getContext(txid);

          if (ctx != null) {
            TraceContextManager.attach(ctx);
            ctx.thread = Thread.currentThread();
          }
        }
      }
    } catch (Throwable t) {
      valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
    }

    String creditsAddress = message.headers().get("__vertx.credit");
    // A message carrying a __vertx.credit address sends one credit there before the handler runs.
    if (creditsAddress != null) {
      eventBus.send(creditsAddress, 1);
    }

    // Used only to compute the elapsed time on the failure path.
    long startTime = DateUtil.nanoToMillis();
    try {
      // Addresses starting with "__vertx." never start a transaction; they are traced only when
      // both message flags are on.
      boolean isGenerated = message.address().startsWith("__vertx.");

      try {
        if (isGenerated == false) {
          if (ctx == null) {

            // When no transaction is found, a new one named after the address starts, and its id
            // goes into the handler's context so later lookups on that context find it.
            ctx = TxTrace.startTx(message.address());

            if (ctx != null) {
              ctx.extraFields().put("eventBusService", true);
              context.put("WTP-TXID", String.valueOf(ctx.txid));
            }
          } else if (WeaveConf.trace_vertx_event_bus_message_enabled) {
            TxMessage.trace(ctx, "handle message", message.address());
          }
        } else if (WeaveConf.trace_vertx_event_bus_message_enabled) {
          if (ctx != null) {
            ctx.thread = Thread.currentThread();
            if (WeaveConf.trace_vertx_event_bus_generated_message_enabled) {
              TxMessage.trace(ctx, "handle message", "generated address: " + message.address());
            }
          }
        }
      } catch (Throwable t) {
        valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
      }

      if (metrics != null) {
        metrics.beginHandleMessage(metric, isLocal(message));
      }
      // Exceptions go to the catch below; an Error is not caught there and skips checkNextTick.
      theHandler.handle(message);
      if (metrics != null) {
        metrics.endHandleMessage(metric, null);
      }
      try {
        if (ctx != null) {
          // A suspended transaction is one that sendOrPubInternal handed to a reply handler, so it
          // is left open and only traced here.
          if (ctx.isSuspended() == false) {
            TxTrace.endTx(ctx, null);
            // On completion the id is cleared from the header and from the event bus context, so
            // later messages do not reuse it.
            message.headers().remove("WTP-TXID");
            eventBus.vertx.getContext().remove("WTP-TXID");
          } else if (WeaveConf.trace_vertx_event_bus_message_enabled) {
            if (isGenerated) {
              if (WeaveConf.trace_vertx_event_bus_generated_message_enabled) {
                TxMessage.trace(ctx, "handling message", "generated address: " + message.address());
              }
            } else {
              TxMessage.trace(ctx, "handling message", message.address());
            }
          }
        }
      } catch (Throwable t) {
        valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
      }
    } catch (Exception e) {
      log.error("Failed to handleMessage. address: " + message.address(), e);

      try {
        if (ctx != null) {
          // For example, a start of 1000 ms and a failure at 1250 ms gives an elapsed time of 250,
          // which is logged with the trace line.
          int elapsed = (int) (DateUtil.nanoToMillis() - startTime);
          if (ctx.isSuspended() == false) {
            ctx.handleMethodErrorStack(e);
            TxTrace.endTx(ctx, e);

            message.headers().remove("WTP-TXID");
            eventBus.vertx.getContext().remove("WTP-TXID");
          } else {
            // The trace text is the address, a newline, then the exception's string form.
            TxMessage.trace(ctx, "handling message", message.address() + "\n" + e, elapsed);
            ctx.handleMethodErrorStack(e);
          }
        }
      } catch (Throwable t) {
        valvadex.agent.Logger.println("vertx-3.9.0", t.getMessage());
      }
      if (metrics != null) {
        metrics.endHandleMessage(metric, e);
      }
      // Reported to the handler's context after metrics record the failure.
      context.reportException(e);
    }
    // Reached after success or after an Exception.
    checkNextTick();
  }
  

  private synchronized void checkNextTick() {
      OriginMethod.call();
  }

  
  private boolean isLocal(Message<?> message) {
    return (Boolean) OriginMethod.call();
  }
}
