/*
 * Reads heap use from the memory bean, load and processor count from the operating-system bean,
 * and usable space for the working and temp directories, and logs each one as info or, past its
 * limit, as a warning. Nothing is returned or thrown for a failing check, so the results exist
 * only as log lines.
 */
package com.renrilin.watcher;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.logging.Logger;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

/**
 * Checks the health of the system the agent runs on: its memory, the system load and the free space where the
 * agent works.
 */
public final class SystemWatcher {
    /** Heap use above this share of the maximum is reported as low memory. */
    private static final double LOW_MEMORY_RATIO = 0.9;
    /** Less free space than this is reported as low disk space. */
    private static final long LOW_DISK_BYTES = 1024L * 1024 * 1024;

    private SystemWatcher() { }

    /**
     * Runs the checks and logs what they find; a failing check is logged as a warning.
     */
    public static void log(Logger log) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // getMax() is -1 when the heap has no defined maximum, and committed size serves as the
        // ceiling then; with a 1 GiB max, more than about 966 MB used warns.
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        String memory = "heap used " + CPFormatter.getFileSizeString(heap.getUsed()) + " of " + CPFormatter.getFileSizeString(max);
        if (heap.getUsed() > max * LOW_MEMORY_RATIO) {
            log.warn("LOW MEMORY: {}", memory);
        } else {
            log.info("Memory OK: {}", memory);
        }

        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // getSystemLoadAverage() returns a negative value when the platform cannot supply one, and
        // that is logged as unknown.
        double load = os.getSystemLoadAverage();
        log.info("Load average = {} on {} processors", load < 0 ? "unknown" : String.format("%.2f", load), os.getAvailableProcessors());

        for (String dir : new String[] { System.getProperty("user.dir"), System.getProperty("java.io.tmpdir") }) {
            long free = new File(dir).getUsableSpace();
            if (free < LOW_DISK_BYTES) {
                log.warn("LOW DISK SPACE: {} has {} free", dir, CPFormatter.getFileSizeString(free));
            } else {
                log.info("Disk space OK: {} has {} free", dir, CPFormatter.getFileSizeString(free));
            }
        }
    }
}
