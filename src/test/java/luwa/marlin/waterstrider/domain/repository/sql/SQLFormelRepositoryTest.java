/*
 * Reads the formula periods stored in q_verkettung for one station and evaluates the newest one,
 * checking ordering, the station for peak values and the factor.
 */
package luwa.marlin.waterstrider.domain.repository.sql;

import static luwa.marlin.waterstrider.Datenbanken.pegeldaten;
import static luwa.marlin.waterstrider.Datenbanken.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.Datenbanken;
import luwa.marlin.waterstrider.domain.formel.Formel;
import luwa.marlin.waterstrider.domain.formel.FormelZeitraum;
import luwa.marlin.waterstrider.domain.formel.ZeitreihenWert;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

class SQLFormelRepositoryTest {

    @Test
    void formelZeiträumeNachVonGeordnetUndDieVerketteteReiheDaraus() throws Exception {
        Datenbanken.leeren();
        // Rows are inserted newest first and one belongs to station 101, so the expected result
        // shows both sorting by start and filtering by station.
        sql(pegeldaten, "INSERT INTO q_verkettung VALUES "
                + "(100, '2020-01-01', NULL, '200-300', 0.5, NULL), "
                + "(100, '2010-01-01', '2020-01-01', '200', 1, 400), "
                + "(101, '2000-01-01', NULL, '500', 1, NULL)");

        try (Connection connection = pegeldaten.getConnection()) {
            List<FormelZeitraum> zeiträume = new SQLFormelRepository(connection).formelZeiträume(new Messstelle(100));

            assertEquals(2, zeiträume.size());
            ZoneId mez = ZoneId.of("GMT+1");
            // Stored dates are expected back at midnight in the fixed offset GMT+1.
            assertEquals(ZonedDateTime.of(2010, 1, 1, 0, 0, 0, 0, mez), zeiträume.get(0).von());
            assertEquals(ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, mez), zeiträume.get(0).bis());
            assertEquals(new Messstelle(400), zeiträume.get(0).messstelleFürScheitelwerte());
            FormelZeitraum neuester = zeiträume.get(1);
            assertEquals(null, neuester.bis());
            // The newest row has NULL in its last column, and the expected peak station is then
            // station 100 itself; the older row names 400 explicitly.
            assertEquals(new Messstelle(100), neuester.messstelleFürScheitelwerte());

            ZonedDateTime zeit = neuester.von();
            List<? extends ZeitreihenWert> reihe = Formel.parse(neuester.formeltext()).berechne(Map.of(
                    new Messstelle(200), List.of(new ZeitreihenWert(zeit, 12.0)),
                    new Messstelle(300), List.of(new ZeitreihenWert(zeit, 2.0))), neuester.faktor());
            // Formula 200-300 with factor 0.5 on the values 12 and 2 gives (12 - 2) * 0.5 = 5.0.
            assertEquals(5.0, reihe.get(0).wert());
        }
    }
}
