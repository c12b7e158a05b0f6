/*
 * Adds a text to a timestamped value; ordering stays by time alone because compareTo is inherited
 * unchanged.
 */
package luwa.marlin.waterstrider.domain.zeitreihen.wert;

import java.util.Optional;

import org.joda.time.DateTime;

public class WertMitZeitUndText extends WertMitZeit {

  private final String text;

  public WertMitZeitUndText(DateTime timestamp, Optional<Double> wert, String text, int status) {
    super(timestamp, wert, status);
    this.text = text;
  }

  public String text() {
    return text;
  }

}
