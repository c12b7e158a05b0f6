/*
 * Checks parsing a sum formula over station numbers and evaluating it on aligned 15-minute series
 * with a factor.
 */
package luwa.marlin.waterstrider.domain.formel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

class FormelTest {

    private static final ZonedDateTime t0 = ZonedDateTime.of(2026, 12, 1, 0, 0, 0, 0, ZoneId.of("GMT+1"));

    private static List<ZeitreihenWert> reihe(Double... werte) {
        ZeitreihenWert[] reihe = new ZeitreihenWert[werte.length];
        for (int i = 0; i < werte.length; i++) {
            reihe[i] = new ZeitreihenWert(t0.plusMinutes(15L * i), werte[i]);
        }
        return List.of(reihe);
    }

    @Test
    void vorzeichenUndFaktorJeSummandLückenUndKürzesteReihe() {
        Formel formel = Formel.parse("100+200-300");
        assertEquals(List.of(new Messstelle(100), new Messstelle(200), new Messstelle(300)), formel.messstellen());

        // Each term keeps its sign and the sum is multiplied by 0.5: at t0 (10 + 1 - 2) * 0.5 =
        // 4.5, at t0 plus 30 minutes (30 + 3 - 2) * 0.5 = 15.5.
        List<? extends ZeitreihenWert> ergebnis = formel.berechne(Map.of(
                new Messstelle(100), reihe(10.0, 20.0, 30.0, 40.0),
                new Messstelle(200), reihe(1.0, null, 3.0),
                new Messstelle(300), reihe(2.0, 2.0, 2.0, 2.0)), 0.5);

        // Only three values come out because the series of station 200 is the shortest; its null
        // turns the second value into a gap whose text shows NaN.
        assertEquals(3, ergebnis.size());
        assertEquals(t0, ergebnis.get(0).zeit());
        assertEquals(4.5, ergebnis.get(0).wert());
        assertTrue(ergebnis.get(1).istLücke());
        assertEquals(t0.plusMinutes(15) + " - NaN", ergebnis.get(1).toString());
        assertEquals(t0.plusMinutes(15), ergebnis.get(1).zeit());
        assertEquals(15.5, ergebnis.get(2).wert());
    }
}
