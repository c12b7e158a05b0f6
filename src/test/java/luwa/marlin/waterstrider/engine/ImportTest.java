/*
 * Integration tests of the import against both test databases: imports from a date for given or
 * all enabled stations, imports of ranges marked in hvzdb.messwert_info_ext, hourly averaging,
 * unit scaling, per-station grid settings, repeated runs and merging of marked ranges. Each test
 * starts from emptied tables, fills source rows directly and compares target rows as pipe-joined
 * strings.
 */
package luwa.marlin.waterstrider.engine;

import static luwa.marlin.waterstrider.Datenbanken.hvz;
import static luwa.marlin.waterstrider.Datenbanken.hvzWerte;
import static luwa.marlin.waterstrider.Datenbanken.parameter;
import static luwa.marlin.waterstrider.Datenbanken.pegeldaten;
import static luwa.marlin.waterstrider.Datenbanken.sql;
import static luwa.marlin.waterstrider.Datenbanken.zeilen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.Datenbanken;
import luwa.marlin.waterstrider.domain.aufluf6sung.MinutenRaster;
import luwa.marlin.waterstrider.domain.aufluf6sung.MittelwertSpeicherung;
import luwa.marlin.waterstrider.domain.messstelle.ImportEinstellungen;
import luwa.marlin.waterstrider.domain.repository.sql.SQLKlingeldrahtRepository;

class ImportTest {

    /**
     * JUnit creates a fresh test instance per test by default, so each test gets its own Import
     * over the shared DataSources.
     */
    private final Import importProzess = new Import(hvz, pegeldaten);

    @BeforeEach
    void leeren() throws Exception {
        Datenbanken.leeren();
    }

    /**
     * Runs mode all with query parameters given as name, value pairs, like a GET to /import-all.
     */
    private void importAb(String... parameter) throws Exception {
        importProzess.perform(Import.ImportMode.all, parameter(parameter));
    }

    private static List<String> w(String tabelle) throws Exception {
        return zeilen(pegeldaten, "SELECT messtellen_nr, zeit, w, status FROM " + tabelle + " ORDER BY messtellen_nr, zeit");
    }

    @Test
    void importAbDatumFürGegebeneMessstellen() throws Exception {
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",  // Ganglinie
                 "INSERT INTO his_komponente VALUES (2, 2390, 1, 2, NULL, 0, NULL, 1)",  // Tagesmaxima
                 "INSERT INTO his_komponente VALUES (3, 2390, 1, 4, 1, 0, 0, 1)",        // Handwerte
                 "INSERT INTO his_komponente VALUES (4, 2390, NULL, NULL, NULL, 0, 1, 1)", // Notizen
                 "INSERT INTO his_komponente VALUES (5, 2391, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (6, 2392, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO hdb_messwert VALUES (2, '2026-12-02 00:00', 150, 1), (3, '2026-12-01 12:34', 42, 2), (4, '2026-12-01 08:00', 7, 1)",
                 "INSERT INTO his_notiz VALUES (7, '2026-12-01 00:00', '2026-12-02 00:00', 'Pegel vereist')");
        // Values equal their minute: 15, 30, 45 and 0 at 01:00.
        hvzWerte(1, "2026-12-01 00:15", "2026-12-01 01:00", "15 minutes", "extract(minute FROM t)");
        hvzWerte(5, "2026-12-01 00:15", "2026-12-01 01:00", "15 minutes", "1");
        hvzWerte(6, "2026-12-01 00:15", "2026-12-01 00:15", "15 minutes", "2");

        // Spaces around the comma are trimmed by Parameters, and station 2391 is left out because
        // it is not listed.
        importAb("stations", "2390, 2392", "since", "2026-11-30");

        // Each 15-minute value is stored one step earlier, so the 01:00 value 0 lands at 00:45,
        // and the only 2392 value 2 moves from 00:15 to 00:00.
        assertEquals(List.of("2390|2026-12-01 00:00:00|15|1", "2390|2026-12-01 00:15:00|30|1",
                             "2390|2026-12-01 00:30:00|45|1", "2390|2026-12-01 00:45:00|0|1",
                             "2392|2026-12-01 00:00:00|2|1"), w("w_haupt"));
        // The daily maximum stamped 2026-12-02 00:00 is stored at 23:59 of the day before, while
        // the manual value keeps its time and its status 2.
        assertEquals(List.of("2390|2026-12-01 23:59:00|150|1"), w("w_max_haupt"));
        assertEquals(List.of("2390|2026-12-01 12:34:00|42|2"), w("w_hand_haupt"));
        // The note row carries the value 7 at 08:00 together with the text of the his_notiz row
        // whose first column is 7.
        assertEquals(List.of("2390|2026-12-01 08:00:00|7|Pegel vereist|1"),
                zeilen(pegeldaten, "SELECT messtellen_nr, zeit, notiz, notiztext, status FROM z_pegelnotiz_haupt"));
    }

    @Test
    void importAbDatumFürAlleMessstellenMitHilfssystem() throws Exception {
        sql(pegeldaten, "INSERT INTO station_imports (messtellen_nr, hvzdb) VALUES (2390, 1), (2391, 0)");
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (2, 2391, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (3, 2390, 1, 1, NULL, 3, NULL, 1)"); // Hilfssystem
        hvzWerte(1, "2026-12-01 00:15", "2026-12-01 00:30", "15 minutes", "10");
        hvzWerte(2, "2026-12-01 00:15", "2026-12-01 00:30", "15 minutes", "20");
        hvzWerte(3, "2026-12-01 00:15", "2026-12-01 00:30", "15 minutes", "30");

        // Without stations only rows of station_imports with hvzdb set to 1 are imported, so 2391
        // with 0 yields nothing.
        importAb();

        assertEquals(List.of("2390|2026-12-01 00:00:00|10|1", "2390|2026-12-01 00:15:00|10|1"), w("w_haupt"));
        // The component with 3 in its sixth column goes to w_temp_reihen under a newly created
        // series definition, id 1 after the identity reset, whose id is also written to
        // station_imports.temp_id.
        assertEquals(List.of("1|2390|Hilfsganglinie"), zeilen(pegeldaten, "SELECT id, messtellen_nr, name FROM w_temp_reihen_definition"));
        assertEquals(List.of("1"), zeilen(pegeldaten, "SELECT temp_id FROM station_imports WHERE messtellen_nr=2390"));
        assertEquals(List.of("1|2026-12-01 00:00:00|30", "1|2026-12-01 00:15:00|30"),
                zeilen(pegeldaten, "SELECT reihen_nr, zeit, w FROM w_temp_reihen ORDER BY zeit"));
    }

    @Test
    void klingeldraht() throws Exception {
        sql(pegeldaten, "INSERT INTO station_imports (messtellen_nr, hvzdb) VALUES (2390, 1)");
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO hvzdb.messwert_info_ext VALUES (1, '2026-12-01 00:30', '2026-12-01 00:45', 0), (1, '2026-12-01 02:00', '2026-12-01 03:00', 2)");
        hvzWerte(1, "2026-12-01 00:15", "2026-12-01 03:00", "15 minutes", "extract(hour FROM t) * 60 + extract(minute FROM t)");

        importProzess.perform(Import.ImportMode.perKlingeldraht, parameter());

        // Only the range with flag 0 is imported, source values 30 at 00:30 and 45 at 00:45 each
        // one step earlier; the range already at flag 2 is skipped, and afterwards both flags read
        // 2.
        assertEquals(List.of("2390|2026-12-01 00:15:00|30|1", "2390|2026-12-01 00:30:00|45|1"), w("w_haupt"));
        assertEquals(List.of("2", "2"), zeilen(hvz, "SELECT mr_messdatflag FROM hvzdb.messwert_info_ext"));
    }

    @Test
    void stundenmittelVor2016MitHöchstensEinemFehlendenWertUndLückenMitStatus0() throws Exception {
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO hdb_messwert VALUES "
                 + "(1, '2016-04-30 21:15', 1, 1), (1, '2016-04-30 21:30', 2, 2), (1, '2016-04-30 21:45', 3, 1), (1, '2016-04-30 22:00', 4, 1), "
                 + "(1, '2016-04-30 22:15', 10, 1), (1, '2016-04-30 22:45', 20, 1), (1, '2016-04-30 23:00', 30, 1), "
                 + "(1, '2016-04-30 23:15', 50, 1), (1, '2016-04-30 23:45', 60, 1), "
                 + "(1, '2016-05-01 00:15', 70, 1), (1, '2016-05-01 00:45', 80, 1)");

        importAb("stations", "2390", "since", "2016-04-30");

        // Up to the 23:00 hour of 2016-04-30 values are hourly means stored at the hour start:
        // 21:00 averages 1, 2, 3, 4 to 2.5 with the status 2 of the 21:30 value, 22:00 averages
        // 10, 20, 30 with 22:30 missing, and 23:00 lacks two of four values, giving NULL with
        // status 0. From 2016-05-01 00:00 on, 15-minute values are stored one step earlier, and
        // the missing 00:30 becomes a NULL row with status 0 at 00:15.
        assertEquals(List.of("2390|2016-04-30 21:00:00|2.5|2", "2390|2016-04-30 22:00:00|20|1",
                             "2390|2016-04-30 23:00:00|null|0", "2390|2016-05-01 00:00:00|70|1",
                             "2390|2016-05-01 00:15:00|null|0", "2390|2016-05-01 00:30:00|80|1"), w("w_haupt"));
    }

    @Test
    void werteDerMessstellenInMeterÜberNNWerdenZentimeter() throws Exception {
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 4401, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (2, 4401, 1, 4, 1, 0, 0, 1)",
                 "INSERT INTO hdb_messwert VALUES (1, '2026-12-01 00:15', 512.25, 1), (2, '2026-12-01 09:00', 512.5, 1)");

        importAb("stations", "4401", "since", "2026-11-30");

        // Station 4401 stores 512.25 and 512.5 as 51225 and 51250, a factor of 100, in both the
        // curve table and the manual table.
        assertEquals(List.of("4401|2026-12-01 00:00:00|51225|1"), w("w_haupt"));
        assertEquals(List.of("4401|2026-12-01 09:00:00|51250|1"), w("w_hand_haupt"));
    }

    @Test
    void importEinstellungenDerMessstelle() throws Exception {
        sql(pegeldaten, "INSERT INTO station_imports (messtellen_nr, hvzdb, minuten_raster, mittelwert_speicherung_quelle) VALUES (2390, 1, 5, 0), (2391, 1, 5, 1)");
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (2, 2391, 1, 1, NULL, 0, NULL, 1)");
        hvzWerte(1, "2026-12-01 00:05", "2026-12-01 00:10", "5 minutes", "1");
        hvzWerte(2, "2026-12-01 00:00", "2026-12-01 00:10", "5 minutes", "2");
        importAb("since", "2026-12-01");
        hvzWerte(2, "2026-12-01 00:15", "2026-12-01 00:20", "5 minutes", "3"); // Mittel am Anfang: ein zweiter Lauf setzt nahtlos fort

        importAb("since", "2026-12-01");

        // 2390 with source setting 0 stores its 00:05 and 00:10 values one 5-minute step earlier,
        // while 2391 with setting 1 keeps the source times 00:00 to 00:10; the second run appends
        // the 2391 values of 00:15 and 00:20 without duplicating earlier rows.
        assertEquals(List.of("2390|2026-12-01 00:00:00|1|1", "2390|2026-12-01 00:05:00|1|1",
                             "2391|2026-12-01 00:00:00|2|1", "2391|2026-12-01 00:05:00|2|1", "2391|2026-12-01 00:10:00|2|1",
                             "2391|2026-12-01 00:15:00|3|1", "2391|2026-12-01 00:20:00|3|1"), w("w_haupt"));
    }

    @Test
    void einZweiterLaufFügtNurNeuesHinzu() throws Exception {
        sql(hvz, "INSERT INTO his_komponente VALUES (1, 2390, 1, 1, NULL, 0, NULL, 1)",
                 "INSERT INTO his_komponente VALUES (2, 2390, 1, 2, NULL, 0, NULL, 1)");
        hvzWerte(1, "2026-12-01 00:15", "2026-12-01 00:30", "15 minutes", "1");
        hvzWerte(2, "2026-12-02 00:00", "2026-12-02 00:00", "1 day", "5");
        importAb("stations", "2390", "since", "2026-11-30");
        hvzWerte(1, "2026-12-01 00:45", "2026-12-01 01:00", "15 minutes", "2");
        hvzWerte(2, "2026-12-03 00:00", "2026-12-03 00:00", "1 day", "6");

        importAb("stations", "2390", "since", "2026-11-30");

        // The second run adds only the new values: 2 at source 00:45 and 01:00 lands at 00:30 and
        // 00:45, and the maximum 6 of 2026-12-03 at 2026-12-02 23:59, without duplicating the
        // first run's rows.
        assertEquals(List.of("2390|2026-12-01 00:00:00|1|1", "2390|2026-12-01 00:15:00|1|1",
                             "2390|2026-12-01 00:30:00|2|1", "2390|2026-12-01 00:45:00|2|1"), w("w_haupt"));
        assertEquals(List.of("2390|2026-12-01 23:59:00|5|1", "2390|2026-12-02 23:59:00|6|1"), w("w_max_haupt"));
    }

    @Test
    void klingeldrahtZeiträumeWerdenVerschmolzenWoSieSichInnerhalbEinesSchrittsBerühren() throws Exception {
        sql(hvz, "INSERT INTO hvzdb.messwert_info_ext VALUES "
                 + "(1, '2026-12-01 00:00', '2026-12-01 01:00', 1), (2, '2026-12-01 01:15', '2026-12-01 02:00', 1), "
                 + "(1, '2026-12-01 02:30', '2026-12-01 03:00', 1), (1, '2026-12-01 00:30', '2026-12-01 00:45', 0), "
                 + "(1, '2015-01-01 00:00', '2015-01-01 01:00', 1), (1, '2015-01-01 02:00', '2015-01-01 03:00', 1)");
        ImportEinstellungen fünfMinuten = new ImportEinstellungen(new MinutenRaster(5), MittelwertSpeicherung.aufEndeDesIntervalls);

        try (Connection connection = hvz.getConnection()) {
            SQLKlingeldrahtRepository klingeldraht = new SQLKlingeldrahtRepository(connection);
            // With default settings ranges of both series are merged where the gap is within one
            // step: the one-hour gap in 2015 and the 15-minute gap from 01:00 to 01:15 close, the
            // 30-minute gap before 02:30 does not; the flag-0 range lies inside 00:00 to 01:00.
            assertEquals(List.of(zeitraum("2015-01-01T00:00", "2015-01-01T03:00"), zeitraum("2026-12-01T00:00", "2026-12-01T02:00"),
                                 zeitraum("2026-12-01T02:30", "2026-12-01T03:00")),
                    klingeldraht.zuImportierendeZeiträume(ImportEinstellungen.defaultEinstellungen()));
            // With a 5-minute grid none of the gaps of 15, 30 or 60 minutes is within a step, so
            // all five ranges stay separate, sorted by start.
            assertEquals(List.of(zeitraum("2015-01-01T00:00", "2015-01-01T01:00"), zeitraum("2015-01-01T02:00", "2015-01-01T03:00"),
                                 zeitraum("2026-12-01T00:00", "2026-12-01T01:00"), zeitraum("2026-12-01T01:15", "2026-12-01T02:00"),
                                 zeitraum("2026-12-01T02:30", "2026-12-01T03:00")),
                    klingeldraht.zuImportierendeZeiträume(fünfMinuten));
        }
    }

    /**
     * The expected ranges use the same fixed +1 hour offset as the times in the other tests.
     */
    private static Interval zeitraum(String von, String bis) {
        DateTimeZone mez = DateTimeZone.forOffsetHours(1);
        return new Interval(new DateTime(von, mez), new DateTime(bis, mez));
    }
}
