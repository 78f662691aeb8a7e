/*
 * Ends the traced HTTP call when a client response finishes. After OriginMethod.call(), handleEnd
 * finds the WeaveVertxWebClient holder left on the originating HttpClientRequestImpl. It reports
 * the status code, status message and any stored error through TxHttpC.endHttpCall, then clears
 * the holder. handleException only stores the throwable on that holder, so the error reaches
 * endHttpCall only if handleEnd runs afterwards.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
public class HttpClientResponseImpl {
    private int statusCode;
    private String statusMessage;
    private HttpClientRequestBase request;
    private Handler<Void> endHandler;
    private Handler<Throwable> exceptionHandler;    
    public int statusCode() {
		return (Integer)OriginMethod.call();
	}
    public String statusMessage() {
		return (String)OriginMethod.call();
	}

    void handleEnd(MultiMap trailers) {
		OriginMethod.call();
		try {    	
    		// Requests of other HttpClientRequestBase types carry no holder and are skipped.
    		if (request != null && request instanceof HttpClientRequestImpl) {    			
    			HttpClientRequestImpl httpClientRequestImpl = (HttpClientRequestImpl)request;
        		HttpClientRequestImpl.WeaveVertxWebClient vertxWebClient = httpClientRequestImpl.weaveVertxWebClient;     		
        		if (vertxWebClient != null) {    			
    	            TraceContext ctx = vertxWebClient.ctx;    	
    	    		if (ctx != null) {    	    			
    	    			// Points the context at the thread running handleEnd before the call is
    	    			// ended.
    	    			ctx.thread = Thread.currentThread();
    	    	        TxHttpC.endHttpCall(vertxWebClient.httpcContext, statusCode, statusMessage, vertxWebClient.thr);
    	    		}
    	    		
    	    		// Cleared even when ctx is null, so a second handleEnd finds no holder and
    	    		// cannot end the same call twice.
    	    		httpClientRequestImpl.weaveVertxWebClient = null;
    	    			
        		}
    		}
    	} catch (Throwable t) {
    		Logger.println("vertx-3.9.0", t.getMessage());
    	}      
    }
	public HttpClientResponse endHandler(Handler<Void> handler) {
		return (HttpClientResponse)OriginMethod.call();
	}
	public HttpClientResponse exceptionHandler(Handler<Throwable> handler) {
		return (HttpClientResponse)OriginMethod.call();
	}
	
    
    void handleException(Throwable e) {
    	OriginMethod.call();
    	try {
    		if (request != null && request instanceof HttpClientRequestImpl) {
    			HttpClientRequestImpl httpClientRequestImpl = (HttpClientRequestImpl)request;
        		HttpClientRequestImpl.WeaveVertxWebClient vertxWebClient = httpClientRequestImpl.weaveVertxWebClient;
        		if (vertxWebClient != null) {
        			// A later exception overwrites an earlier one; only the last one stored is
        			// passed to endHttpCall.
        			vertxWebClient.thr = e;
        		}
    		}
    	} catch (Throwable t) {
    		Logger.println("vertx-3.9.0", t.getMessage());
    	}
    }
}
