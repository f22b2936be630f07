/*
 * Carries a single string that the package's HttpServer reads directly through the package-private
 * field.
 */
package com.welvivio.anymotesdk.server;

/**
 * The body of a bridge answer; HttpServer sends it with status 200 as text/html, which carries the
 * HTML pages and the JSON answers alike.
 */
public class HttpResponse {
	final String body;

	public HttpResponse(String body) {
		this.body = body;
	}
}
