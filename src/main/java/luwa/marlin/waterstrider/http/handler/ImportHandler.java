/*
 * Starts an import in the mode fixed at construction, passing the request's parameters. It replies
 * 200 when the start is accepted. When start returns false it replies 503 with a German message
 * asking the client to try again later, because an import is already running.
 */
package luwa.marlin.waterstrider.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import luwa.marlin.waterstrider.engine.Import;
import luwa.marlin.waterstrider.engine.generic.Processor;
import luwa.marlin.web.Parameters;

public class ImportHandler implements HttpHandler {
    private final Processor importProcess;
    private final Import.ImportMode mode;

    public ImportHandler(Processor importProcess, Import.ImportMode mode) {
        this.importProcess = importProcess;
        this.mode = mode;

    }

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        Parameters params = new Parameters(exchange);
        // The outcome comes only from start's return value; nothing here waits for the import to
        // finish.
        boolean success = importProcess.start(mode, params);
        if (success) {
            exchange.setStatusCode(200);
            exchange.getResponseSender().send("Der Importprozess wurde begonnen.");
        } else {
            exchange.setStatusCode(503);
            exchange.getResponseSender().send("Ein Importprozess ist bereits im Gange, bitte versuchen Sie es später noch einmal.");
        }

    }
}
