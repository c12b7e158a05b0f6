/*
 * Runs imports one at a time on a single worker thread and remembers the outcome of the last
 * finished run. start queues a job unless one is already waiting; the job calls the ImportProcess
 * and wraps its message or exception in a ProcessResult stored in lastResult.
 */
package luwa.marlin.waterstrider.engine.generic;

import static java.time.ZonedDateTime.now;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import luwa.marlin.waterstrider.engine.Import.ImportMode;
import luwa.marlin.web.Parameters;
import luwa.marlin.web.health.periodic.LastRunResult;

public class Processor {

  private final static int maximumQueueLength = 1;

  @FunctionalInterface
  public interface ImportProcess {

    String perform(ImportMode mode, Parameters parameters) throws Exception;

  }

  private final ImportProcess process;
  private final ThreadPoolExecutor processor;
  /**
   * Volatile so a thread reading lastResult sees the result written by the worker; each finished
   * run replaces the previous one.
   */
  private volatile Optional<ProcessResult> lastResult;

  public static class ProcessResult implements LastRunResult {

    public final ZonedDateTime end;
    public final boolean success;
    public final String details;
    public final ImportMode mode;

    private ProcessResult(ImportMode mode, ZonedDateTime end, boolean success, String details) {
      this.mode = mode;
      this.end = end;
      this.success = success;
      this.details = details;
    }

    private static ProcessResult gotException(ImportMode mode, Exception e) {
      // Details read like "SQLException: message"; a null message appears as "null".
      return new ProcessResult(mode, now(), false, e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    private static ProcessResult hasSucceeded(ImportMode mode, String details) {
      return new ProcessResult(mode, now(), true, details);
    }

    @Override
    public boolean success() {
      return success;
    }

    @Override
    public ZonedDateTime end() {
      return end;
    }

    @Override
    public String details() {
      return details;
    }

  }

  public Processor(ImportProcess process) {
    this.process = process;
    this.lastResult = empty();
    // One core and one maximum thread with an unbounded queue: jobs run strictly in submission
    // order, never in parallel.
    this.processor = new ThreadPoolExecutor(1, 1, 0, MILLISECONDS, new LinkedBlockingQueue<>()) {
      @Override protected void finalize() { super.finalize(); shutdown(); }
    };
  }

  public Optional<ProcessResult> lastResult() {
    return lastResult;
  }

  public boolean start(ImportMode mode, Parameters parameters) {

    // Locking the executor makes the size check and the submit one step, so two callers cannot
    // both pass the check.
    synchronized (processor) {
      // refuse new imports while one is already waiting
      if (processor.getQueue().size() >= maximumQueueLength) {
        return false;
      }

      Runnable importProcess = () -> {
        try {
          String details = process.perform(mode, parameters);
          register(ProcessResult.hasSucceeded(mode, details));
        } catch (Exception e) {
          register(ProcessResult.gotException(mode, e));
        }
      };

      processor.submit(importProcess);
      return true;
    }

  }

  private void register(ProcessResult result) {
    this.lastResult = of(result);
  }

}
