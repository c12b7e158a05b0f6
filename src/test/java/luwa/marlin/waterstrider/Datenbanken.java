/*
 * Test helpers around two pooled DataSources read from the environment once at class load: they
 * empty all tables, run raw SQL, generate source series, read query results as pipe-joined strings
 * and build request Parameters from name and value pairs.
 */
package luwa.marlin.waterstrider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import io.undertow.server.HttpServerExchange;

import luwa.marlin.database.HVZDatenbank;
import luwa.marlin.database.PegeldatenDatenbank;
import luwa.marlin.web.Parameters;

/**
 * Die Datenbanken von scripts/datenbanken.sh (HVZ als Stand-in, Pegeldaten) für die Tests.
 */
public final class Datenbanken {

    /**
     * A missing HVZ_DB_URL or PEGELDATEN_DB_URL makes the constructor throw during class
     * initialization, so every test using this class fails before it runs.
     */
    public static final DataSource hvz = HVZDatenbank.fromSystemEnvironment().createAsDataSource();
    public static final DataSource pegeldaten = PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();

    /**
     * An anonymous PL/pgSQL block truncating every table in the schemas public and hvzdb; RESTART
     * IDENTITY resets the sequences, so generated ids start at 1 again in each test.
     */
    private static final String alleTabellenLeeren = "DO $$ DECLARE t text; BEGIN "
            + "FOR t IN SELECT schemaname || '.' || tablename FROM pg_tables WHERE schemaname IN ('public', 'hvzdb') "
            + "LOOP EXECUTE 'TRUNCATE ' || t || ' RESTART IDENTITY'; END LOOP; END $$";

    private Datenbanken() { }

    public static void leeren() throws SQLException {
        sql(hvz, alleTabellenLeeren);
        sql(pegeldaten, alleTabellenLeeren);
    }

    /**
     * All statements run in order on one statement object and connection; the first failing one
     * throws and the rest are skipped.
     */
    public static void sql(DataSource datenbank, String... anweisungen) throws SQLException {
        try (Connection connection = datenbank.getConnection(); Statement statement = connection.createStatement()) {
            for (String anweisung : anweisungen) {
                statement.execute(anweisung);
            }
        }
    }

    /** HVZ-Werte einer Messreihe alle 'schritt' von 'von' bis 'bis', mit dem SQL-Ausdruck 'wert' über die Zeit t */
    public static void hvzWerte(long mrId, String von, String bis, String schritt, String wert) throws SQLException {
        // generate_series includes both ends: von 00:10, bis 00:30 and schritt 10 minutes give
        // three rows at 00:10, 00:20 and 00:30, each with the value of the wert expression and a
        // fourth column of 1.
        sql(hvz, String.format("INSERT INTO hdb_messwert SELECT %d, t, %s, 1 FROM generate_series(timestamp '%s', '%s', interval '%s') t",
                mrId, wert, von, bis, schritt));
    }

    /** die Zeilen der Abfrage, die Spalten durch | getrennt */
    public static List<String> zeilen(DataSource datenbank, String abfrage) throws SQLException {
        try (Connection connection = datenbank.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(abfrage)) {
            List<String> zeilen = new ArrayList<>();
            while (rs.next()) {
                List<String> spalten = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    spalten.add(rs.getString(i));
                }
                // String.join writes a SQL NULL read by getString as the text null, so a row of
                // 2391, a time, NULL and 0 reads 2391|…|null|0.
                zeilen.add(String.join("|", spalten));
            }
            return zeilen;
        }
    }

    /** Query-Parameter, wie sie eine Anfrage bringt: name, wert, name, wert, … */
    public static Parameters parameter(String... namenUndWerte) {
        // An exchange without a connection is enough, as Parameters only reads its query
        // parameters; an odd number of arguments throws ArrayIndexOutOfBoundsException.
        HttpServerExchange exchange = new HttpServerExchange(null);
        for (int i = 0; i < namenUndWerte.length; i += 2) {
            exchange.addQueryParam(namenUndWerte[i], namenUndWerte[i + 1]);
        }
        return new Parameters(exchange);
    }
}
