/*
 * Starts the service once through Main.main and drives it over HTTP with the JDK client. The test
 * methods run in the fixed @Order sequence because they share one service and its databases: test
 * 2 expects that no import has run yet, and test 3 relies on the station rows it inserts itself.
 * The tests cover the landing page, the health status derived from the HVZ user's expiry date,
 * imports through both endpoints with their effect on both databases, failing parameters shown in
 * health, and that a blocked health query does not hold up other requests.
 */
package luwa.marlin.waterstrider.http;

import static luwa.marlin.waterstrider.Datenbanken.hvz;
import static luwa.marlin.waterstrider.Datenbanken.hvzWerte;
import static luwa.marlin.waterstrider.Datenbanken.pegeldaten;
import static luwa.marlin.waterstrider.Datenbanken.sql;
import static luwa.marlin.waterstrider.Datenbanken.zeilen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import luwa.marlin.waterstrider.Datenbanken;
import luwa.marlin.waterstrider.Main;

/** Der Dienst, wie Main ihn startet, auf WATERSTRIDER_PORT (siehe pom.xml) */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServerTest {

    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void starten() throws Exception {
        Datenbanken.leeren();
        // Main.main has to return for the tests to proceed, so the service must keep serving on
        // threads of its own.
        Main.main(new String[0]);
    }

    private static URI uri(String pfad) {
        return URI.create("http://localhost:" + System.getenv("WATERSTRIDER_PORT") + pfad);
    }

    private static HttpResponse<String> anfrage(String methode, String pfad) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri(pfad))
                                         .method(methode, HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String health() throws Exception {
        return anfrage("GET", "/health").body();
    }

    /** startet einen Import und wartet, bis /health sein Ergebnis zeigt */
    private static String importiere(String methode, String pfad) throws Exception {
        // Captures the last_run_end value from the health JSON. If the field is missing, the empty
        // string is the baseline, so any end value found later counts as a newer run.
        Pattern ende = Pattern.compile("\"last_run_end\":\"([^\"]*)\"");
        Matcher vorher = ende.matcher(health());
        String vorherigesEnde = vorher.find() ? vorher.group(1) : "";
        HttpResponse<String> antwort = anfrage(methode, pfad);
        // The request is expected to be answered at once with the start message, before the run
        // itself ends.
        assertEquals(200, antwort.statusCode());
        assertEquals("Der Importprozess wurde begonnen.", antwort.body());
        // Polls health up to 500 times with 20 ms pauses, about 10 s.
        for (int i = 0; i < 500; i++) {
            String health = health();
            Matcher jetzt = ende.matcher(health);
            if (jetzt.find() && !jetzt.group(1).equals(vorherigesEnde)) {
                return health;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("kein Import beendet");
    }

    @Test
    @Order(1)
    void einstiegsseite() throws Exception {
        HttpResponse<String> seite = anfrage("GET", "/");

        assertEquals(200, seite.statusCode());
        assertEquals("text/html; charset=utf-8", seite.headers().firstValue("Content-Type").orElse(""));
        // Each fragment is passed as the failure message, so a failing assertion names the missing
        // fragment.
        for (String teil : List.of("<form method=\"post\" action=\"/import\">", "<form method=\"get\" action=\"/import-all\">",
                                   "name=\"stations\"", "name=\"since\"", "href=\"/health\"")) {
            assertTrue(seite.body().contains(teil), teil);
        }
    }

    @Test
    @Order(2)
    void healthNachDemStartUndAblaufDesPassworts() throws Exception {
        sql(hvz, "INSERT INTO user_users VALUES ('MESSDATEN_DBL', '2099-06-30')");
        String health = health();
        assertTrue(health.startsWith("{\"status\":\"good\""), health);
        assertTrue(health.contains("\"hvz_db_user_expiry_date\":\"2099-06-30T"), health);
        assertTrue(health.contains("\"last_run\":\"no run since boot\""), health);

        // An expiry two days away is expected to report bad and five days away good, so the
        // warning threshold lies between these two values.
        sql(hvz, "UPDATE user_users SET expiry_date = current_date + 2");
        assertTrue(health().startsWith("{\"status\":\"bad\""));
        sql(hvz, "UPDATE user_users SET expiry_date = current_date + 5");
        assertTrue(health().startsWith("{\"status\":\"good\""));

        // With no user row, the status stays good and the date is reported as "not found".
        sql(hvz, "DELETE FROM user_users");
        health = health();
        assertTrue(health.startsWith("{\"status\":\"good\""), health);
        assertTrue(health.contains("\"hvz_db_user_expiry_date\":\"not found\""), health);
    }

    @Test
    @Order(3)
    void importÜberKlingeldrahtUndAbEinemDatum() throws Exception {
        // Registers station 2390 for import. The his_komponente row ties it to component 1001,
        // whose info row limits the pending range to 00:15 to 00:30.
        sql(pegeldaten, "INSERT INTO station_imports (messtellen_nr, hvzdb) VALUES (2390, 1)");
        sql(hvz, "INSERT INTO his_komponente VALUES (1001, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO hvzdb.messwert_info_ext VALUES (1001, '2026-12-01 00:15', '2026-12-01 00:30', 0)");
        // Each value equals the minute of its timestamp, giving 15, 30, 45 and 0 at 00:15, 00:30,
        // 00:45 and 01:00.
        hvzWerte(1001, "2026-12-01 00:15", "2026-12-01 01:00", "15 minutes", "extract(minute FROM t)");

        String health = importiere("POST", "/import");
        assertTrue(health.contains("\"last_run_success\":\"true\""), health);
        // Only the pending range is imported. Each value is stored 15 minutes before its HVZ
        // timestamp, for example 15 from 00:15 lands at 00:00. The info row's flag is expected to
        // become 2.
        assertEquals(List.of("2026-12-01 00:00:00|15", "2026-12-01 00:15:00|30"), zeilen(pegeldaten, "SELECT zeit, w FROM w_haupt ORDER BY zeit"));
        assertEquals(List.of("2"), zeilen(hvz, "SELECT mr_messdatflag FROM hvzdb.messwert_info_ext"));

        health = importiere("GET", "/import-all?stations=&since="); // leere Felder der Einstiegsseite: alle Messstellen, ab 1900
        assertTrue(health.startsWith("{\"status\":\"good\""), health);
        // All four values now appear, each once, although two of them were already written by the
        // first import.
        assertEquals(List.of("2026-12-01 00:00:00|15", "2026-12-01 00:15:00|30", "2026-12-01 00:30:00|45", "2026-12-01 00:45:00|0"),
                zeilen(pegeldaten, "SELECT zeit, w FROM w_haupt ORDER BY zeit"));
    }

    @Test
    @Order(4)
    void falscheParameterBeendenDenLaufAlsFehlgeschlagen() throws Exception {
        String health = importiere("POST", "/import-all?stations=abc");
        assertTrue(health.startsWith("{\"status\":\"bad\""), health);
        // The quotes around abc appear JSON-escaped inside the details string.
        assertTrue(health.contains("\"last_run_details\":\"NumberFormatException: For input string: \\\"abc\\\"\""), health);

        // Month 13 does not parse as a date, so the run fails with DateTimeParseException.
        health = importiere("POST", "/import-all?since=2026-13-45");
        assertTrue(health.contains("\"last_run_success\":\"false\""), health);
        assertTrue(health.contains("DateTimeParseException"), health);
    }

    @Test
    @Order(5)
    void eineWartendeHealthAbfrageHältAndereAnfragenNichtAuf() throws Exception {
        try (Connection sperre = hvz.getConnection()) {
            sperre.setAutoCommit(false);
            // Inside an open transaction, PostgreSQL's LOCK TABLE takes its strongest mode, so the
            // health request's read of user_users waits until this transaction ends.
            sperre.createStatement().execute("LOCK TABLE user_users");
            CompletableFuture<HttpResponse<String>> health = client.sendAsync(
                    HttpRequest.newBuilder(uri("/health")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Waits until pg_locks shows an ungranted lock, meaning the health query is actually
            // blocked, before testing other requests.
            while (zeilen(hvz, "SELECT 1 FROM pg_locks WHERE NOT granted").isEmpty()) {
                Thread.sleep(10);
            }
            for (int i = 0; i < 8; i++) { // je eine neue Verbindung, so kommen die Anfragen auf alle I/O-Threads
                // The 2 s timeout makes a stalled landing-page request fail the test instead of
                // hanging it.
                HttpRequest einstieg = HttpRequest.newBuilder(uri("/")).timeout(Duration.ofSeconds(2)).build();
                assertEquals(200, HttpClient.newHttpClient().send(einstieg, HttpResponse.BodyHandlers.ofString()).statusCode());
            }
            // Rolling back releases the lock. Only after that can the pending health request
            // complete, so get is called here.
            sperre.rollback();
            assertEquals(200, health.get().statusCode());
        }
    }
}
