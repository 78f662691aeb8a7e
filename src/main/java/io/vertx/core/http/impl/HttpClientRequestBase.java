/*
 * Gives woven code public access to the request's port field and protected host header through
 * weavePort and weaveHostHeader, next to abstract accessors for host, URI, path and query.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpClientRequest;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
abstract class HttpClientRequestBase {
    TraceContext ctx;
    protected int port;
	protected abstract String hostHeader();
	public abstract String absoluteURI();
	public abstract String query();
	public abstract String path();
	public abstract String uri();
	public abstract String host();

	public synchronized HttpClientRequest exceptionHandler(Handler<Throwable> handler) {
		// Returns the result of OriginMethod.call() cast to HttpClientRequest.
		return (HttpClientRequest)OriginMethod.call();
	}

    public int weavePort() {
    	return port;
    }
    
    public String weaveHostHeader() {
    	// Public wrapper so callers outside this class hierarchy can reach the protected
    	// hostHeader().
    	return hostHeader();
    }
}
