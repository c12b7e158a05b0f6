/*
 * Pairs an optional numeric value with an integer status, so a status can exist while the value is
 * empty.
 */
package luwa.marlin.waterstrider.domain.zeitreihen.wert;

import java.util.Optional;

public class Wert {

  private final Optional<Double> wert;
  private final int status;

  public Wert(Optional<Double> wert, int status) {
    this.wert = wert;
    this.status = status;
  }

  public Optional<Double> wert() {
    return wert;
  }

  public int status() {
    return status;
  }

}
