/*
 * Exercises RestoreJobQueue's dispatch order, its eligibility filter, the requested-job pointer,
 * removal by reason and observer notices. A second test checks that clear waits on the queue's
 * monitor. Jobs carry a priority given at add time: the job added without one is dispatched ahead
 * of the LOW one. Removal marks a job canceled only for the CANCELED reason. Every successful add
 * or remove notifies the observers once.
 */
package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.restore.RestoreJob;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RestoreJobQueueTest {

    @Test
    void dispatchesTheTopPriorityAndCancelsWhatIsRemoved() {
        RestoreJobQueue queue = new RestoreJobQueue();
        AtomicInteger notified = new AtomicInteger();
        // The observer only counts calls, so the totals below measure how many changes notified
        // it.
        queue.addObserver(m -> notified.incrementAndGet());

        RestoreJob migration = new RestoreJob(1, 10L, 20L);
        RestoreJob user = new RestoreJob(1, 10L, 21L);
        RestoreJob paused = new RestoreJob(1, 10L, 20L);
        paused.setPaused(true);
        queue.add(migration, RestorePriority.LOW);
        queue.add(user);
        queue.add(paused, RestorePriority.NORMAL);
        // Three adds give three notices, one per add.
        assertEquals(3, notified.get());
        assertEquals(RestorePriority.LOW, queue.getPriority(migration.getRestoreId()));

        // NORMAL restores go first; paused ones and those the dispatcher refuses are not eligible.
        assertEquals(List.of(user), queue.listEligible(job -> true));
        // The filter stands for the dispatcher refusing a job. With user refused, the LOW job is
        // listed, so a lower priority is reached only when nothing above it passes; the paused job
        // at target 20 still stays out.
        assertEquals(List.of(migration), queue.listEligible(job -> job.getTargetId() == 20L));

        // An id with no queued job leaves getRequested returning null rather than failing.
        queue.setRequestedRestoreId(999L);
        assertNull(queue.getRequested());
        queue.setRequestedRestoreId(user.getRestoreId());
        assertSame(user, queue.getRequested());

        assertSame(user, queue.remove(user.getRestoreId(), RemoveRestoreJobReason.CANCELED));
        assertTrue(user.isCanceled());
        // Removing the requested job also resets the requested id to 0.
        assertEquals(0, queue.getRequestedRestoreId());
        assertEquals(List.of(migration), queue.listEligible(job -> true));

        migration.setCompleted(true);
        queue.remove(migration.getRestoreId(), RemoveRestoreJobReason.COMPLETED);
        assertFalse(migration.isCanceled());
        // A second remove of the same id finds nothing, returns null and notifies no one: the
        // count stays at 5 (3 adds plus 2 removes).
        assertNull(queue.remove(migration.getRestoreId(), RemoveRestoreJobReason.COMPLETED));
        assertEquals(5, notified.get());

        // Re-adding the canceled job makes it show up by its target 21, while target 20 holds only
        // jobs that were not canceled.
        queue.add(user);
        assertEquals(List.of(user), queue.getCanceledJobsByTarget(21L));
        assertEquals(List.of(), queue.getCanceledJobsByTarget(20L));
    }

    /** Clearing takes the queue's lock like every other change, so it cannot run inside another thread's change. */
    @Test
    void clearWaitsForAChangeInProgress() throws InterruptedException {
        RestoreJobQueue queue = new RestoreJobQueue();
        queue.add(new RestoreJob(1, 10L, 20L));
        Thread clearing = new Thread(queue::clear);
        // Holding the queue's monitor here blocks the clearing thread for as long as the block
        // lasts.
        synchronized (queue) {
            clearing.start();
            // join(300) returns after at most 300 ms. If clear did not need the monitor, the queue
            // would already be empty by then.
            clearing.join(300);
            assertFalse(queue.isEmpty());
        }
        clearing.join();
        assertTrue(queue.isEmpty());
    }
}
