/*
 * Declares, for weaving, the client field and two StreamImpl fields for the request and response
 * in progress; each StreamImpl links one connection with a request and a response.
 */
package io.vertx.core.http.impl;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class Http1xClientConnection extends Http1xConnectionBase {

    private HttpClientImpl client;
    private StreamImpl requestInProgress;
    private StreamImpl responseInProgress;

    Http1xClientConnection() {
        super(null, null, null);
    }

    @Weaving
    private static class StreamImpl {

        private Http1xClientConnection conn;
        private HttpClientRequestImpl request;
        private HttpClientResponseImpl response;
    }
}
