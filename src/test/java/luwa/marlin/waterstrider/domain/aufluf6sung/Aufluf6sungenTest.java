/*
 * Checks how the grid step in minutes is picked for a time from a station's resolution periods:
 * start inclusive, end exclusive, open bounds unlimited, and 15 minutes where no period applies.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

class Aufluf6sungenTest {

    private static DateTime zeit(String text) {
        // A fixed offset of +1 hour, the same as the GMT+1 used by the other tests.
        return new DateTime(text, DateTimeZone.forOffsetHours(1));
    }

    @Test
    void startInklusiveEndeExklusiveOffeneGrenzenSonst15Minuten() {
        Messstelle messstelle = new Messstelle(2390);
        Aufluf6sungen auflösungen = new Aufluf6sungen();
        auflösungen.add(new Aufluf6sung(messstelle, Optional.empty(), Optional.of(zeit("2010-01-01")), 60));
        auflösungen.add(new Aufluf6sung(messstelle, Optional.of(zeit("2020-01-01")), Optional.of(zeit("2021-01-01")), 5));
        auflösungen.add(new Aufluf6sung(messstelle, Optional.of(zeit("2024-01-01")), Optional.empty(), 10));

        assertEquals(60, auflösungen.rasterMinutenFür(zeit("1900-01-01")));
        // 2010-01-01 is the exclusive end of the open-start period and lies before the next one,
        // so the fallback of 15 applies; the same holds for 2021-01-01.
        assertEquals(15, auflösungen.rasterMinutenFür(zeit("2010-01-01")));
        assertEquals(5, auflösungen.rasterMinutenFür(zeit("2020-01-01")));
        assertEquals(5, auflösungen.rasterMinutenFür(zeit("2020-12-31T23:59")));
        assertEquals(15, auflösungen.rasterMinutenFür(zeit("2021-01-01")));
        assertEquals(10, auflösungen.rasterMinutenFür(zeit("2099-01-01")));
    }
}
