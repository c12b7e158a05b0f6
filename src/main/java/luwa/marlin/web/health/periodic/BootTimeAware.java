/*
 * Records the wall-clock time at which each subclass instance was constructed.
 */
package luwa.marlin.web.health.periodic;

import java.time.ZonedDateTime;

public abstract class BootTimeAware {

   private final ZonedDateTime bootedAt = ZonedDateTime.now();

   public ZonedDateTime bootedAt() { return bootedAt; }
}
