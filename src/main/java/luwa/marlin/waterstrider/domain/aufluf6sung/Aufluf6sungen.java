/*
 * Collects the Aufluf6sung entries of one Messstelle in insertion order and finds the raster that
 * applies at an instant.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public class Aufluf6sungen {

   private static final int defaultRasterMinuten = 15;

   private final List<Aufluf6sung> auflösungen = new ArrayList<>();

   public void add(Aufluf6sung auflösung) { auflösungen.add(auflösung); }

   /**
    * If ranges overlap, the earliest added entry that contains the instant wins.
    */
   public Optional<Aufluf6sung> auflösungFür(DateTime zeitpunkt) {
      return auflösungen.stream().filter(auflösung -> auflösung.enthält(zeitpunkt))
                        .findFirst();
   }

   public int rasterMinutenFür(DateTime zeitpunkt) {
      // Falls back to 15 minutes when no entry contains the instant, including when the list is
      // empty.
      return auflösungFür(zeitpunkt).map(Aufluf6sung::rasterMinuten).orElse(defaultRasterMinuten);
   }
}
