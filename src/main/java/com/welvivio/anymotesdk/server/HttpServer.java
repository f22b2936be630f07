/*
 * Adapts NanoHTTPD's session callback to the package's own request and response types, so
 * subclasses only implement serve(HttpRequest).
 */
package com.welvivio.anymotesdk.server;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base of the HTTP bridge: a NanoHTTPD server on all interfaces that hands every request to
 * serve(HttpRequest) and sends its answer back as a 200 text/html page.
 */
public abstract class HttpServer extends NanoHTTPD {
	public HttpServer(int port) {
		super(port);
	}

	public abstract HttpResponse serve(HttpRequest request);

	@Override
	public Response serve(IHTTPSession session) {
		// A null HttpResponse from a subclass makes this throw, because its body is read directly.
		return newFixedLengthResponse(serve(new HttpRequest(session)).body);
	}
}
