/*
 * A timestamped number where NaN marks a gap (Lücke). The gap constructors store NaN, and wert()
 * refuses to return a gap, so callers check istLücke before reading the number.
 */
package luwa.marlin.waterstrider.domain.formel;

import java.time.ZonedDateTime;
import java.util.NoSuchElementException;

public class ZeitreihenWert implements Comparable<ZeitreihenWert> {
    private final ZonedDateTime zeit;
    private final double wert;

    public ZeitreihenWert(ZonedDateTime zeit, Double wert) {
        this.zeit = zeit;
        // A null Double becomes a gap; a NaN passed to any constructor is also treated as a gap.
        this.wert = null == wert ? Double.NaN : wert;
    }

    public ZeitreihenWert(ZonedDateTime zeit, double wert) {
        this.zeit = zeit;
        this.wert = wert;
    }

    public ZeitreihenWert(ZonedDateTime zeit) {
       this(zeit, Double.NaN);
    }

    public ZonedDateTime zeit() {
        return zeit;
    }

    public double wert() {
        if (istLücke()) {
            throw new NoSuchElementException("Wert für " + zeit() + " ist eine Lücke");
        }
        return wert;
    }

    public boolean istLücke() {
        return Double.isNaN(wert);
    }

    @Override
    public int compareTo(ZeitreihenWert that) {
        // Goes through wert(), so comparing a gap with anything throws NoSuchElementException;
        // only gap-free values can be sorted.
        return Double.compare(this.wert(), that.wert());
    }

    @Override
    public String toString() {
        // Reads the field directly, so a gap prints as NaN instead of throwing.
        return this.zeit().toString() + " - " + this.wert;
    }
}
