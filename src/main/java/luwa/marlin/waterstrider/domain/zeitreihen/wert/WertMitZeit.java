/*
 * Timestamped value with status, ordered chronologically so it can be kept in sorted sets.
 */
package luwa.marlin.waterstrider.domain.zeitreihen.wert;

import java.util.Optional;

import org.joda.time.DateTime;

public class WertMitZeit implements Comparable<WertMitZeit> {

  private final DateTime zeit;
  private final Optional<Double> wert;
  private final int status;

  public WertMitZeit(DateTime zeit, Optional<Double> wert, int status) {
    this.zeit = zeit;
    this.wert = wert;
    this.status = status;
  }

  public DateTime zeit() {
    return zeit;
  }

  public Optional<Double> wert() {
    return wert;
  }

  public int status() {
    return status;
  }

  @Override
  public int compareTo(WertMitZeit o) {
    // Compares only the times: two entries at the same instant count as equal in a sorted set, and
    // a null time throws NullPointerException.
    return zeit().compareTo(o.zeit());
  }
}
