/*
 * Holds the timestamped notes of one Messstelle and Komponente in a time-sorted set, built like
 * DiskreteWerte but with text entries.
 */
package luwa.marlin.waterstrider.domain.zeitreihen;

import java.util.SortedSet;

import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeitUndText;

/**
 * Eine Menge von Notizen, die wegen ihres Zeittyps ’diskreter Wert' in einer Zeitreihe verwaltet werden.
 */
public class Notizen {

  private final Messstelle messstelle;
  private final Komponente komponente;
  /**
   * Ordering comes from WertMitZeit.compareTo, which looks only at the time, so a sorted set keeps
   * at most one note per instant even when the texts differ.
   */
  private final SortedSet<WertMitZeitUndText> werte;

  public Notizen(Messstelle messstelle, Komponente komponente, SortedSet<WertMitZeitUndText> werte) {
    this.messstelle = messstelle;
    this.komponente = komponente;
    this.werte = werte;
  }

  public Messstelle messstelle() {
    return messstelle;
  }

  public Komponente komponente() {
    return komponente;
  }

  public SortedSet<WertMitZeitUndText> werte() {
    return werte;
  }

}
