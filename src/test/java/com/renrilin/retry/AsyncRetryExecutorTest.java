/*
 * Checks the wait schedule of AsyncRetryExecutor by handing it a scheduler that records every
 * delay it asks for and then schedules normally. Each attempt, the first included, goes through
 * schedule, so the recorded list is both the sequence of waits and a count of attempts. One test
 * fails forever and checks doubling, capping and a single give-up call. The other succeeds on the
 * third attempt and checks that nothing further is scheduled.
 */
package com.renrilin.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class AsyncRetryExecutorTest {
    /** Records each wait the retry executor asks for. */
    static class RecordingExecutor extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new CopyOnWriteArrayList<>();

        RecordingExecutor() {
            // One core thread runs the scheduled attempts.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Delays are stored in milliseconds whatever unit the caller used.
            delays.add(unit.toMillis(delay));
            return super.schedule(command, delay, unit);
        }
    }

    @Test
    void waitsDoubleUpToATenthOfTheTotalThenGiveUpOnce() throws Exception {
        RecordingExecutor executor = new RecordingExecutor();
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger giveUps = new AtomicInteger();
        CountDownLatch gaveUp = new CountDownLatch(1);

        // With 30 ms, 20 ms and a 600 ms total, the expected trace is a first wait of 30, then 20,
        // doubling to 40, then capped at 60, a tenth of 600, for every later wait.
        new AsyncRetryExecutor(executor).submit("failing", Duration.ofMillis(30), Duration.ofMillis(20),
                Duration.ofMillis(600), () -> {
                    attempts.incrementAndGet();
                    throw new IllegalStateException("boom");
                }, () -> {
                    giveUps.incrementAndGet();
                    gaveUp.countDown();
                });

        assertTrue(gaveUp.await(5, TimeUnit.SECONDS));
        // The pause leaves room for any extra attempt or second give-up to appear before counting.
        Thread.sleep(200);
        assertEquals(1, giveUps.get());
        assertEquals(List.of(30L, 20L, 40L, 60L, 60L), executor.delays.subList(0, 5));
        // Every recorded delay led to exactly one attempt.
        assertEquals(executor.delays.size(), attempts.get());
        long waited = executor.delays.stream().mapToLong(Long::longValue).sum();
        // The sum may pass the 600 ms total by at most one capped wait of 60 ms.
        assertTrue(waited <= 600 + 60, "retried past the total: " + executor.delays);
        executor.shutdownNow();
    }

    @Test
    void successStopsRetrying() throws Exception {
        RecordingExecutor executor = new RecordingExecutor();
        AtomicInteger attempts = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);

        // With a zero first wait, 10 ms and a 10 second total, two failures give waits of 10 and
        // 20 before the third attempt succeeds.
        new AsyncRetryExecutor(executor).submit("flaky", Duration.ZERO, Duration.ofMillis(10), Duration.ofSeconds(10),
                () -> {
                    if (attempts.incrementAndGet() < 3) {
                        throw new IllegalStateException("not yet");
                    }
                    done.countDown();
                });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Waiting past success shows that no fourth attempt is scheduled.
        Thread.sleep(100);
        assertEquals(3, attempts.get());
        assertEquals(List.of(0L, 10L, 20L), executor.delays);
        executor.shutdownNow();
    }
}
