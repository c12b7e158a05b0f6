/*
 * Serves the entry page: on a worker thread it sets the content type and charset given by an
 * Einstiegsseite and writes the page to the blocking response stream.
 */
package luwa.marlin.waterstrider.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import luwa.marlin.waterstrider.http.Einstiegsseite;

public class EinstiegsseiteHandler implements HttpHandler {

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        // Blocking output cannot run on the IO thread, so the request is re-dispatched to a worker
        // first.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        Einstiegsseite einstiegsseite = new Einstiegsseite();
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, einstiegsseite.contentType() + "; charset=" + einstiegsseite.charset());
        exchange.startBlocking();
        einstiegsseite.writeTo(exchange.getOutputStream());
    }
}
