/*
 * Builds the HTTP routes and starts an Undertow server on the configured host and port. Every
 * import route shares the one Processor, so its limit of one running and one waiting import covers
 * all of them together.
 */
package luwa.marlin.waterstrider.http;

import static io.undertow.Handlers.routing;
import static io.undertow.util.Methods.GET;
import static io.undertow.util.Methods.POST;

import io.undertow.Undertow;
import io.undertow.server.RoutingHandler;

import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.waterstrider.engine.Import;
import luwa.marlin.waterstrider.engine.generic.Processor;
import luwa.marlin.waterstrider.http.handler.EinstiegsseiteHandler;
import luwa.marlin.waterstrider.http.handler.HealthHandler;
import luwa.marlin.waterstrider.http.handler.ImportHandler;
import luwa.marlin.waterstrider.hvz.PasswordExpiration;

public class WebServer {

  public void startFor(ConfiguredNetwork network, PasswordExpiration aboutPassword, Processor importProcess) {

    // /import-all answers both GET and POST with the full mode; /import takes POST only and uses
    // perKlingeldraht.
    RoutingHandler routes =
        routing()
            .add(GET,  "/",           new EinstiegsseiteHandler())                                        // Default handler
            .add(POST, "/import",     new ImportHandler(importProcess, Import.ImportMode.perKlingeldraht))
            .add(POST, "/import-all", new ImportHandler(importProcess, Import.ImportMode.all))
            .add(GET,  "/import-all", new ImportHandler(importProcess, Import.ImportMode.all))
            .add(GET,  "/health",     new HealthHandler(importProcess, aboutPassword));

    Undertow.builder()
        .addHttpListener(network.port(), network.host())
        .setWorkerThreads(2)
        .setHandler(routes)
        .build()
        .start();

    // Reached only after start has returned without throwing.
    System.out.printf("Server started and listening on %s:%d.\n", network.host(), network.port());

  }

}
