/*
 * Holds a time series of one Messstelle and Komponente as a map from timestamps to Wert, together
 * with a first and last step. The class stores what it is given and checks nothing, so the map and
 * the two bounds are only as consistent as the caller makes them.
 */
package luwa.marlin.waterstrider.domain.zeitreihen;

import java.util.Map;

import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.Wert;

import org.joda.time.DateTime;

/**
 * Zeitreihen, bei denen die Messungen in einem konstanten Intervall vorgenommen
 * wurden (im Gegensatz zu der Klasse DiskreteWerte).
 */
public class KontinuierlicheWerte {

  private final Messstelle messstelle;
  private final Komponente komponente;
  /**
   * Keyed by Joda DateTime; key lookups follow DateTime.equals, which compares chronology and zone
   * as well as the instant.
   */
  private final Map<DateTime, Wert> werte;
  private final DateTime firstStep;
  private final DateTime lastStep;

  public KontinuierlicheWerte(Messstelle messstelle, Komponente komponente, Map<DateTime, Wert> werte, DateTime firstStep, DateTime lastStep) {
    this.messstelle = messstelle;
    this.komponente = komponente;
    this.werte = werte;
    this.firstStep = firstStep;
    this.lastStep = lastStep;
  }

  public Messstelle messstelle() {
    return messstelle;
  }

  public Komponente komponente() {
    return komponente;
  }

  public Map<DateTime, Wert> werte() {
    return werte;
  }

  public DateTime firstStep() {
    return firstStep;
  }

  public DateTime lastStep() {
    return lastStep;
  }

}
