/*
 * Answers health requests with a JSON status built from the last import run and the database
 * user's password expiry. The status starts as good, and both checks share one details map that
 * collects their values for the response. The last-run check works out its own status and ignores
 * the one passed in, so it must run before the password check. The password check keeps or lowers
 * the status it is given. The boot time from BootTimeAware goes into the last-run details.
 */
package luwa.marlin.waterstrider.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.waterstrider.engine.generic.Processor;
import luwa.marlin.waterstrider.hvz.PasswordExpiration;
import luwa.marlin.web.health.Healthcheck;
import luwa.marlin.web.health.PeriodicalRuns;
import luwa.marlin.web.health.periodic.BootTimeAware;
import luwa.marlin.web.health.periodic.LastRunResult;

public class HealthHandler extends BootTimeAware implements HttpHandler  {
    private final Processor importProcess;
    private final PasswordExpiration passwordExpiration;

    public HealthHandler(Processor importProcess, PasswordExpiration aboutPassword) {
        this.importProcess = importProcess;
        this.passwordExpiration = aboutPassword;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Re-dispatch to a worker thread, because the password check opens a database connection
        // and must not block the IO thread.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        Healthcheck.Status currentStatus = Healthcheck.Status.good;
        Map<String, String> details = new HashMap<>();

        currentStatus = determineLastRun(currentStatus, details);
        currentStatus = determinePassword(currentStatus, details);

        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(Healthcheck.overallHealthAs(currentStatus, details));
    }

    private Healthcheck.Status determinePassword(Healthcheck.Status currentStatus, Map<String, String> details) throws Exception {
        Healthcheck.Status result = currentStatus;
        Optional<LocalDateTime> passwordExpirationDate = passwordExpiration.asDateTime();

        // The detail is always written: the date's string form, or "not found" when the lookup
        // returns empty.
        details.put("hvz_db_user_expiry_date", passwordExpirationDate.map(String::valueOf).orElse("not found"));
        // A missing date adds only the detail and leaves the status as it was.
        if(passwordExpirationDate.isPresent()) {
            // The date must lie strictly more than three days ahead: one two days out fails
            // isAfter and turns the status bad, while one four days out keeps it.
            boolean validForLongEnough = passwordExpirationDate.filter(date -> date.isAfter(LocalDateTime.now().plusDays(3))).isPresent();
            if (!validForLongEnough) {
                result = Healthcheck.Status.bad;
            }
        }
        return result;
    }

    private Healthcheck.Status determineLastRun(Healthcheck.Status currentStatus, Map<String, String> details) {
        Optional<Processor.ProcessResult> lastResult = importProcess.lastResult();
        // No run yet counts as good; otherwise a successful run maps to good and a failed one to
        // bad.
        Healthcheck.Status result = lastResult.map(last -> last.success ? Healthcheck.Status.good : Healthcheck.Status.bad).orElse(Healthcheck.Status.good);
        // The optional result is converted and passed with the boot time, so the details are
        // filled even when no run has happened.
        PeriodicalRuns.expressInDetail( lastResult.map(this::toLastRunResult), bootedAt(), details);
        return result;
    }

    /**
     * Copies success flag, end time and details into the form PeriodicalRuns expects.
     */
    public LastRunResult toLastRunResult(Processor.ProcessResult lastResult) {
        return PeriodicalRuns.lastRunResultFor(lastResult.success, lastResult.end, lastResult.details);
    }
}
