/*
 * Read-only view of a finished run: whether it succeeded, when it ended and a details text.
 */
package luwa.marlin.web.health.periodic;

import java.time.ZonedDateTime;

public interface LastRunResult {

   boolean success();

   ZonedDateTime end();

   String details();
}
