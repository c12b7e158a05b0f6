/*
 * Runs the main entry point against station 2391, enabled for import with a 10-minute resolution
 * from 2020 on, and checks which source values reach w_haupt and how the flag in
 * hvzdb.messwert_info_ext changes.
 */
package luwa.marlin.waterstrider.domain;

import static luwa.marlin.waterstrider.Datenbanken.hvz;
import static luwa.marlin.waterstrider.Datenbanken.hvzWerte;
import static luwa.marlin.waterstrider.Datenbanken.pegeldaten;
import static luwa.marlin.waterstrider.Datenbanken.sql;
import static luwa.marlin.waterstrider.Datenbanken.zeilen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.Datenbanken;

class AusHVZDatenbankMitAufluf6sungenTest {

    @BeforeEach
    void messstelleMitAuflösung() throws Exception {
        Datenbanken.leeren();
        sql(pegeldaten, "INSERT INTO station_imports (messtellen_nr, hvzdb) VALUES (2391, 1)",
                        "INSERT INTO aufloesungen VALUES (2391, '2020-01-01', NULL, 10)");
        sql(hvz, "INSERT INTO his_komponente VALUES (77, 2391, 1, 1, NULL, 0, NULL, 1)");
        // Three source values at 00:10, 00:20 and 00:30 equal to their minute, so 10, 20 and 30.
        hvzWerte(77, "2026-12-01 00:10", "2026-12-01 00:30", "10 minutes", "extract(minute FROM t)");
    }

    private static List<String> wHaupt() throws Exception {
        return zeilen(pegeldaten, "SELECT messtellen_nr, zeit, w, status FROM w_haupt ORDER BY zeit");
    }

    @Test
    void ohneArgumenteAllesNachDemNeuestenWertImRasterDerAuflösung() throws Exception {
        AusHVZDatenbankMitAufluf6sungen.main(new String[0]);
        hvzWerte(77, "2026-12-01 00:40", "2026-12-01 00:40", "10 minutes", "99");
        AusHVZDatenbankMitAufluf6sungen.main(new String[0]);

        // Each value lands one 10-minute step before its source time (source 00:10 is stored at
        // 00:00), and the second run adds only the new 00:40 value 99 at 00:30.
        assertEquals(List.of("2391|2026-12-01 00:00:00|10|1", "2391|2026-12-01 00:10:00|20|1",
                             "2391|2026-12-01 00:20:00|30|1", "2391|2026-12-01 00:30:00|99|1"), wHaupt());
    }

    @Test
    void mitBellwireNurDerMarkierteZeitraum() throws Exception {
        sql(hvz, "INSERT INTO hvzdb.messwert_info_ext VALUES (77, '2026-12-01 00:20', '2026-12-01 00:30', 0)");

        AusHVZDatenbankMitAufluf6sungen.main(new String[] { "--bellwire" });

        // Only the source times 00:20 and 00:30 of the marked range are imported, each shifted
        // back one step, and afterwards the range's flag reads 2.
        assertEquals(List.of("2391|2026-12-01 00:10:00|20|1", "2391|2026-12-01 00:20:00|30|1"), wHaupt());
        assertEquals(List.of("2"), zeilen(hvz, "SELECT mr_messdatflag FROM hvzdb.messwert_info_ext"));
    }

    @Test
    void mitBellwireFüllenWerteLückenAusEinLeererQuellwertBleibtLücke() throws Exception {
        sql(pegeldaten, "INSERT INTO w_haupt VALUES (2391, '2026-12-01 00:10', NULL, 0), (2391, '2026-12-01 00:20', NULL, 0)");
        sql(hvz, "UPDATE hdb_messwert SET mr_mw = NULL WHERE mr_datzeit = '2026-12-01 00:20'",
                 "INSERT INTO hvzdb.messwert_info_ext VALUES (77, '2026-12-01 00:20', '2026-12-01 00:30', 0)");

        AusHVZDatenbankMitAufluf6sungen.main(new String[] { "--bellwire" });

        // The existing NULL at 00:20 is filled with the source 00:30 value 30, while the NULL at
        // 00:10 stays because its source value at 00:20 was set to NULL.
        assertEquals(List.of("2391|2026-12-01 00:10:00|null|0", "2391|2026-12-01 00:20:00|30|1"), wHaupt());
        assertEquals(List.of("2"), zeilen(hvz, "SELECT mr_messdatflag FROM hvzdb.messwert_info_ext"));
    }
}
