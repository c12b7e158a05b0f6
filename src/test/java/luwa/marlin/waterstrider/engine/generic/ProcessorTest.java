/*
 * Checks how Processor queues imports: while one run is blocked inside the import function, one
 * more start is expected to be accepted and a further one refused. It also checks that an
 * exception thrown by the function ends up in lastResult as a failed run. Results are read by
 * polling lastResult, because runs finish on another thread.
 */
package luwa.marlin.waterstrider.engine.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import luwa.marlin.waterstrider.engine.Import.ImportMode;

class ProcessorTest {

    @Test
    void einZweiterWartenderImportWirdAbgelehnt() throws Exception {
        // läuft signals that the first run has entered the import function, and weiter keeps it
        // there until released, so the starts below happen while a run is busy.
        CountDownLatch läuft = new CountDownLatch(1);
        CountDownLatch weiter = new CountDownLatch(1);
        Processor processor = new Processor((mode, parameters) -> {
            läuft.countDown();
            weiter.await();
            return "fertig";
        });

        assertTrue(processor.start(ImportMode.all, null));
        // Waiting here ensures the first run is executing, so the next start has to queue behind
        // it.
        läuft.await();
        assertTrue(processor.start(ImportMode.perKlingeldraht, null));
        // One run is busy and one is queued, so a third start must return false.
        assertFalse(processor.start(ImportMode.all, null));

        // The first run now finishes. The queued run passes await at once because the count is
        // already zero, so it also returns "fertig".
        weiter.countDown();
        Processor.ProcessResult letzter = warteAufLauf(processor, ImportMode.perKlingeldraht);
        assertTrue(letzter.success);
        assertEquals("fertig", letzter.details);
        assertTrue(processor.start(ImportMode.all, null));
    }

    @Test
    void einFehlgeschlagenerLaufBleibtAlsLetztesErgebnis() throws Exception {
        Processor processor = new Processor((mode, parameters) -> {
            throw new IllegalStateException("HVZ nicht erreichbar");
        });

        processor.start(ImportMode.all, null);

        Processor.ProcessResult letzter = warteAufLauf(processor, ImportMode.all);
        assertFalse(letzter.success);
        // Details are expected as the exception's simple class name, a colon and its message.
        assertEquals("IllegalStateException: HVZ nicht erreichbar", letzter.details);
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 s. Matching on mode skips the first run's
     * result, whose mode is all, and waits for the queued run.
     */
    private static Processor.ProcessResult warteAufLauf(Processor processor, ImportMode mode) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Optional<Processor.ProcessResult> letzter = processor.lastResult();
            if (letzter.isPresent() && letzter.get().mode == mode) {
                return letzter.get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("kein Lauf beendet");
    }
}
