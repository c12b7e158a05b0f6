package luwa.marlin.waterstrider.domain.messstelle;

import java.util.List;

/**
 * Kapselt eine Liste von Messstellen zusammen mit einer SQL-Abfrage, um die betr. Messstellen auszuwählen
 */
public class MessstellenMitSelect {
    /**
     * The list and the query are stored as given; nothing checks that the query selects the
     * numbers of exactly these stations.
     */
    private final List<Messstelle> messstellen;
    private final String messstellenNummernSelectAbfrage;

    public MessstellenMitSelect(List<Messstelle> messstellen, String messstellenNummernSelectAbfrage) {
        this.messstellen = messstellen;
        this.messstellenNummernSelectAbfrage = messstellenNummernSelectAbfrage;
    }

    public Iterable<Messstelle> messstellen() {
        return messstellen;
    }

    public String messstellenNummernSelectAbfrage() {
        return messstellenNummernSelectAbfrage;
    }
}
