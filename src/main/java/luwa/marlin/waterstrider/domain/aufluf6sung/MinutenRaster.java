/*
 * Immutable grid step in minutes: two instances are equal exactly when their minute counts match,
 * and the hash follows the same count.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

public class MinutenRaster {

   private final int minuten;

   public int minuten() { return minuten; }

   public MinutenRaster(int minuten) { this.minuten = minuten; }

   @Override
   public boolean equals(Object o) {
      return o instanceof MinutenRaster && ((MinutenRaster) o).minuten == minuten;
   }

   @Override
   public int hashCode() {
      return Integer.hashCode(minuten);
   }
}
