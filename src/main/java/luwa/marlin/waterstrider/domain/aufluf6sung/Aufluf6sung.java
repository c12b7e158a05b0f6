/*
 * Ties a Messstelle to a raster in minutes, valid over a time range where either bound may be
 * absent.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

import java.util.Optional;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

import org.joda.time.DateTime;

public class Aufluf6sung {

   private final Messstelle messstelle;
   public Messstelle station() { return messstelle; }

   private final Optional<DateTime> start;
   public Optional<DateTime> start() { return start; }

   private final Optional<DateTime> ende;
   public Optional<DateTime> ende() { return ende; }

   /**
    * Minutes between values while this entry applies.
    */
   private final int rasterMinuten;
   public int rasterMinuten() { return rasterMinuten; }

   public Aufluf6sung(Messstelle messstelle, Optional<DateTime> start, Optional<DateTime> ende, int rasterMinuten) {
      this.messstelle = messstelle;
      this.start = start;
      this.ende = ende;
      this.rasterMinuten = rasterMinuten;
   }

   // start inclusive, end exclusive; a missing bound is open
   public boolean enthält(DateTime zeitpunkt) {
      // With start 2016-05-01T00:00+01:00, that exact instant passes through isEqual, so it is
      // included. An instant equal to ende fails isBefore. Joda compares instants, so differing
      // zones on the two values don't matter.
      return (!start.isPresent() || zeitpunkt.isAfter(start.get()) || zeitpunkt.isEqual(start.get()))
             && (!ende.isPresent() || zeitpunkt.isBefore(ende.get()));
   }
}
