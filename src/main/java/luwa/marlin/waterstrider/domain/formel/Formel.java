/*
 * Parses a formula text into signed summands, each naming a Messstelle by number, and evaluates
 * the formula point by point over time series. parse builds the summands, and messstellen lists
 * which series a caller has to load. berechne combines those series into one, scaled by a factor.
 * The map passed to berechne must hold a series for every Messstelle that messstellen returns, and
 * berechne needs at least one summand.
 */
package luwa.marlin.waterstrider.domain.formel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

public class Formel {
    private final List<Summand> summanden;

    private Formel(List<Summand> summanden) {
        this.summanden = summanden;
    }

    public static Formel parse(String formeltext) {
        var summanden = new ArrayList<Summand>();
        // Each match is an optional sign followed by digits, and all other characters are skipped;
        // a missing sign counts as plus. Example: "12 - 7 + 3" gives +1.0×12, -1.0×7 and +1.0×3.
        // Text without digits yields no summands.
        var pattern = Pattern.compile("([+-])?(\\d+)");
        var matcher = pattern.matcher(formeltext);
        while (matcher.find()) {
            summanden.add(
                    new Summand(
                            "-".equals(matcher.group(1)) ? -1.0 : 1.0,
                            new Messstelle(Long.parseLong(matcher.group(2)))
                    )
            );
        }
        return new Formel(summanden);
    }

    public List<Messstelle> messstellen() {
        return summanden.stream()
                .map(Summand::messstelle)
                .collect(Collectors.toList());
    }

    public List<? extends ZeitreihenWert> berechne(Map<Messstelle, List<? extends ZeitreihenWert>> werte, double faktor) {
        // The result is as long as the shortest input series, and later values are dropped; input
        // lengths 5, 3 and 4 give 3 points.
        int länge = werte.get(summanden.get(0).messstelle()).size();
        for (var summand : summanden) {
            if (werte.get(summand.messstelle()).size() < länge) {
                länge = werte.get(summand.messstelle()).size();
            }
        }

        var result = new ArrayList<ZeitreihenWert>();
        for (int i = 0 ; i < länge ; i++) {
            double summe = 0.0;
            boolean istLücke = false;
            for (var summand : summanden) {
                // Series are aligned by list index, not by timestamp, and each result point takes
                // its time from the first summand's series.
                var wert = werte.get(summand.messstelle()).get(i);
                if (wert.istLücke()) {
                    // Eine Lücke in einem Summanden macht den ganzen Wert zur Lücke
                    istLücke = true;
                    // wert() must not be called on a gap because it throws, so the summand is
                    // skipped; the point is emitted as a gap anyway.
                    continue;
                }
                summe += wert.wert() * summand.faktor();
            }
            var zeit = werte.get(summanden.get(0).messstelle()).get(i).zeit();
            // The factor scales the signed sum as a whole: summands +A and -B with values 10 and 4
            // and faktor 0.5 give 0.5 × (10 − 4) = 3.
            result.add(istLücke ? new ZeitreihenWert(zeit) : new ZeitreihenWert(zeit, faktor * summe));
        }
        return result;
    }

    /**
     * Pairs the sign parse found (+1.0 or -1.0) with the Messstelle whose series it weights.
     */
    private static class Summand {
        private final double faktor;

        private final Messstelle messstelle;

        private Summand(double faktor, Messstelle messstelle) {
            this.faktor = faktor;
            this.messstelle = messstelle;
        }

        public double faktor() {
            return faktor;
        }

        public Messstelle messstelle() {
            return messstelle;
        }
    }
}
