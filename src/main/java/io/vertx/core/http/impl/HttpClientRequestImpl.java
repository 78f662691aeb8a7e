/*
 * Propagates and records outgoing HTTP calls for tracing. The constructor copies the "WTP-TXID"
 * value from the current Vert.x context into the request headers. When the request connects,
 * traceVertxWebClientStart looks up that transaction and fills an HttpCallSpec with host, port and
 * path. It adds multi-trace headers through $transfer, starts the call with TxHttpC and keeps the
 * resulting holder in weaveVertxWebClient. HttpClientResponseImpl later reads that holder to end
 * the call and then clears it.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.impl.ContextInternal;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.net.SocketAddress;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

@Weaving
public abstract class HttpClientRequestImpl extends HttpClientRequestBase {
    private VertxInternal vertx;
    public WeaveVertxWebClient weaveVertxWebClient;
    
    HttpClientRequestImpl(HttpClientImpl client, boolean ssl, HttpMethod method, SocketAddress server, String host, int port, String relativeURI, VertxInternal vertx) {
    	ContextInternal context = vertx.getContext();
    	// A null context yields no txid, so no header is added.
    	String txidStr = context == null ? null : context.get("WTP-TXID");

    	if(txidStr != null) 
    		headers().set("WTP-TXID", txidStr);   
    }
    
    private void connected(Handler<HttpVersion> headersHandler, HttpClientStream stream) {
    	try {
	    	// Tracing starts before OriginMethod.call(), and any exception from it is logged
	    	// rather than thrown, so the connect goes on.
	    	traceVertxWebClientStart();
    	} catch (Throwable t) {
    		Logger.println("vertx-3.9.0", t.getMessage());
    	}
    	OriginMethod.call();
    }   

    public synchronized String getHost() {
		return (String)OriginMethod.call();
	}

    public synchronized MultiMap headers() {
		return (MultiMap)OriginMethod.call();
	}
    
    private void traceVertxWebClientStart() {
        try {
        	TraceContext ctx = null;
        	String txidStr = vertx.getContext().get("WTP-TXID");    	
    		if (txidStr != null) {
	 	 		// A txid of 0 skips the lookup, leaving ctx null so nothing is traced.
	 	 		long txid = CastUtil.clong(txidStr);	 	 		
	 	 		if (txid != 0L) {
	 	 			ctx = TraceContextManager.getContext(txid); 
	 	 		}
	 	 		
	 	 	}		 	
    		if (ctx != null)  {
        		// startHttpCall records the call on the transaction attached to this thread.
        		TraceContextManager.attach(ctx);
        		HttpCallSpec spec = new HttpCallSpec();
        		spec.driver = "Vertx WebClient";
        		
        		String host = null;    		
        		// The host comes from getHost() when it is set; otherwise it is the Host header up
        		// to its first colon, so "api.local:8080" gives "api.local". With neither value,
        		// the host stays null.
        		if (getHost() == null) {
        			if (hostHeader() != null) {
    					String [] sp = hostHeader().split(":");
    					host = sp[0];
    				}
        		} else {
        			host = getHost();
        		}
        		spec.host = host;
        		// This is the port field inherited from HttpClientRequestBase, not a port parsed
        		// from the Host header.
        		spec.port = port;
        		spec.url = path();    		

    			// The spec takes the step id sent in the caller header; when multi-trace is off or
    			// fails, $transfer returns 0 and a fresh caller step id is taken instead.
    			long stepId = $transfer(ctx, headers());
        		spec.stepId = stepId;
        		if (stepId == 0) {
        			spec.stepId = TraceContext.getNextCallerStepId();
        		}
        	
    			
    			HttpcContext httpcContext = TxHttpC.startHttpCall(spec);	 	
                // Stored on the request so that the response's handleEnd can end this call and
                // then clear the field.
                weaveVertxWebClient = new WeaveVertxWebClient(ctx,httpcContext, vertx);    			
    		}
    	} catch (Throwable t) {
    		Logger.println("vertx-3.9.0", t.getMessage());
    	}
    }
    private long $transfer(TraceContext ctx, MultiMap headers) {
		try {
		// Headers are set in the order POID, spec URL, caller key; if a later step throws, the
		// headers already set remain and 0 is returned.
		if (!ConfMTrace.mtrace_enabled)
			return 0;
		
			if (ctx == null) {
				return 0;
			}		
			TraceHttpc.setRatedMtraceKey(ctx);
			headers().set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			headers().set(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			
			// The same step id goes into the caller header and is returned, so the recorded call
			// and the header sent downstream carry matching ids.
			long stepId =  TraceContext.getNextCallerStepId();		
			headers().set(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			return stepId;
		} catch(Throwable t) {
			Logger.println("vertx-3.9.0", 10, t);
		}
		return 0;
	
   }    
   
    
	/**
	 * Per-call holder that links the trace context, the started call's HttpcContext and the Vert.x
	 * instance. thr is filled by the response's exception path, and stime is taken from
	 * DateUtil.nanoToMillis() at construction.
	 */
	public class WeaveVertxWebClient {
	    VertxInternal vertx;
    	TraceContext ctx;
		HttpcContext httpcContext;

    	long stime;
    	Throwable thr;
	    public WeaveVertxWebClient(TraceContext ctx) {
	    	this.ctx = ctx;
	    	this.stime = DateUtil.nanoToMillis(); 
	    		    	
	    }
	    
	   public WeaveVertxWebClient(TraceContext ctx, HttpcContext httpcContext,VertxInternal vertx) {
	    	this.ctx = ctx;
	    	this.httpcContext = httpcContext;
	    	this.vertx = vertx;
	    	this.stime = DateUtil.nanoToMillis(); 
	   }
    }   
	
}
