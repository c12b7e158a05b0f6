package luwa.marlin.time;

import java.time.ZonedDateTime;

/**
 * Ein Zeitraum von start bis end.
 */
public class Interval {

   /**
    * Both bounds are stored unchecked, and no order between them is enforced.
    */
   private final ZonedDateTime start;
   private final ZonedDateTime end;

   public Interval(ZonedDateTime start, ZonedDateTime end) {
      this.start = start;
      this.end = end;
   }
}
