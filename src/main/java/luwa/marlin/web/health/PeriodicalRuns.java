/*
 * Wraps the outcome of a periodic run as a LastRunResult and writes it, together with the boot
 * time, into a health details map as strings.
 */
package luwa.marlin.web.health;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.web.health.periodic.LastRunResult;

public final class PeriodicalRuns {

   private PeriodicalRuns() { }

   public static LastRunResult lastRunResultFor(boolean success, ZonedDateTime end, String details) {
      // The anonymous instance returns the three arguments exactly as given, null included.
      return new LastRunResult() {
         @Override public boolean success() { return success; }
         @Override public ZonedDateTime end() { return end; }
         @Override public String details() { return details; }
      };
   }

   /** schreibt die Startzeit und den letzten Lauf (oder dass es seit dem Start keinen gab) in die Details */
   public static void expressInDetail(Optional<LastRunResult> lastRun, ZonedDateTime bootedAt, Map<String, String> details) {
      details.put("booted_at", String.valueOf(bootedAt));
      // Without a run only booted_at and last_run are set; otherwise last_run is absent and the
      // three last_run_ keys appear instead.
      if (lastRun.isEmpty()) {
         details.put("last_run", "no run since boot");
         return;
      }
      details.put("last_run_end", String.valueOf(lastRun.get().end()));
      details.put("last_run_success", String.valueOf(lastRun.get().success()));
      // Unlike the time and flag, details is stored as is, so a null details text reaches the
      // health JSON as a null value rather than the text "null".
      details.put("last_run_details", lastRun.get().details());
   }
}
