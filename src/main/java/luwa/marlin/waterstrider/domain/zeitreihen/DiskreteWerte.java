package luwa.marlin.waterstrider.domain.zeitreihen;

import java.util.SortedSet;

import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeit;

/**
 * Eine Messreihe, die in (zeitlich) diskreten Schritten Messungen umfasst
 * (im Gegensatz zur KontinuierlichenWerte, die als Metadaten ein Intervall hat).
 */
public class DiskreteWerte {

  private final Messstelle messstelle;
  private final Komponente komponente;
  private final SortedSet<WertMitZeit> werte;

  /**
   * The set is stored as passed and not copied. Its order and its duplicate test come from
   * WertMitZeit.compareTo, so two values with the same timestamp count as one entry.
   */
  public DiskreteWerte(Messstelle messstelle, Komponente komponente, SortedSet<WertMitZeit> werte) {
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

  /**
   * Returns the stored set itself, so changes through it reach this object.
   */
  public SortedSet<WertMitZeit> werte() {
    return werte;
  }

}
