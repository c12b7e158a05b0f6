/*
 * Immutable record of a formula that applies to one Messstelle from von to bis, with its formula
 * text, a scale factor and a second Messstelle held for Scheitelwerte. withInterval makes a copy
 * with other bounds, and zeitraum wraps the bounds as an Interval.
 */
package luwa.marlin.waterstrider.domain.formel;

import java.time.ZonedDateTime;

import luwa.marlin.time.Interval;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

public class FormelZeitraum {
    private final Messstelle messstelle;
    private final ZonedDateTime von;
    private final ZonedDateTime bis;
    private final String formeltext;
    private final double faktor;
    /**
     * Stored and returned unchanged; no code in this class reads it.
     */
    private final Messstelle messstelleFürScheitelwerte;

    public FormelZeitraum(Messstelle messstelle,
                          ZonedDateTime von, ZonedDateTime bis,
                          String formeltext, double faktor,
                          Messstelle messstelleFürScheitelwerte) {
        this.messstelle = messstelle;
        this.von = von;
        this.bis = bis;
        this.formeltext = formeltext;
        this.faktor = faktor;
        this.messstelleFürScheitelwerte = messstelleFürScheitelwerte;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public ZonedDateTime von() {
        return von;
    }

    public ZonedDateTime bis() {
        return bis;
    }

    public String formeltext() {
        return formeltext;
    }

    public double faktor() {
        return faktor;
    }

    public Messstelle messstelleFürScheitelwerte() {
        return messstelleFürScheitelwerte;
    }

    /**
     * Returns a new instance and leaves this one untouched; every field but the bounds is carried
     * over, and start and end are not checked against each other.
     */
    public FormelZeitraum withInterval(ZonedDateTime start, ZonedDateTime end) {
        return new FormelZeitraum(
                this.messstelle(),
                start, end,
                this.formeltext(),
                this.faktor(),
                this.messstelleFürScheitelwerte()
        );
    }

    /**
     * A new Interval is built on each call from the current von and bis.
     */
    public Interval zeitraum() {
        return new Interval(von(), bis());
    }
}
