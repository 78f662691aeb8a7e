/*
 * On a server request's exception path, the throwable is placed on the end-of-transaction error
 * stack of the transaction named by the "WTP-TXID" form attribute, when one matches, before
 * OriginMethod.call() runs. The other public handlers return the result of OriginMethod.call().
 * WeaveEndHandler wraps an end handler and forwards each event to it when that handler is not
 * null.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.net.SocketAddress;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public abstract class HttpServerRequestImpl implements HttpServerRequest {
    private Handler<Void> endHandler;


	@Override
	public abstract MultiMap formAttributes();
	public abstract String getFormAttribute(String name);
    
    public abstract SocketAddress remoteAddress();
    public abstract String absoluteURI();
    public abstract MultiMap headers();    
    public abstract String uri();
    public abstract String path();
    public abstract HttpMethod method();
    public abstract String query();
    @Override
    public abstract HttpServerResponseImpl response();
        
	@Override
	public HttpServerRequest exceptionHandler(Handler<Throwable> handler) {
		return (HttpServerRequest)OriginMethod.call();
	}
    
    /**
     * The transaction id is read from the form attributes; a value that is not a number gives 0,
     * which names no transaction.
     */
    void handleException(Throwable t) {    	
	 	// The id is read from the form attributes, not the headers, although the client side sends
	 	// it as a "WTP-TXID" header.
	 	String txidStr = getFormAttribute("WTP-TXID");
	 	if (txidStr != null) {
			long txid = CastUtil.clong(txidStr);
			TraceContext wCtx = TraceContextManager.getContext(txid);
			// A txid that matches no trace context is ignored, and in every case the error is
			// still passed on to OriginMethod.call() below.
			if (wCtx != null) wCtx.handleEndTxErrorStack(t);
		}
    	OriginMethod.call();
    }
    
	
    @Override
    public HttpServerRequest endHandler(Handler<Void> handler) {
    	return (HttpServerRequest)OriginMethod.call();
    }
        
    class WeaveEndHandler implements Handler<Void> {
    	Handler<Void> endHandler;
    	public WeaveEndHandler(Handler<Void> endHandler) {
    		this.endHandler = endHandler;
    	}
		@Override
		public void handle(Void event) {
			// A null wrapped handler makes handle do nothing instead of throwing.
			if (endHandler != null) endHandler.handle(event);			
		}
    }
    

}
