/*
 * Reads every thread's state from the JVM's ThreadMXBean and turns each thread into one block of
 * text. dumpThreads repeats this snapshot count times with pauses, sending a header and then one
 * block per thread to the consumer; format builds each block from a single ThreadInfo.
 */
package com.renrilin.logging;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.function.Consumer;

/**
 * Writes thread dumps: every thread of the JVM with its state, full stack and the locks it holds and waits
 * for.
 */
public class ThreadDumpLogger {
    private static final long PAUSE_BETWEEN_DUMPS_MS = 1000;

    /**
     * Takes the given number of thread dumps, a second apart, and hands each thread's text to the output.
     */
    public void dumpThreads(int count, Consumer<String> output) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        for (int i = 0; i < count; i++) {
            // No pause comes before the first dump, so count dumps wait count-1 seconds in all; a
            // count of zero or less writes nothing.
            if (i > 0) {
                try {
                    Thread.sleep(PAUSE_BETWEEN_DUMPS_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the dumps early and leaves the flag set for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Monitor and synchronizer details are requested only where the JVM supports them,
            // because asking for unsupported ones throws.
            ThreadInfo[] infos = threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported());
            output.accept("Thread dump " + (i + 1) + " of " + count + ": " + infos.length + " threads");
            for (ThreadInfo info : infos) {
                output.accept(format(info));
            }
        }
    }

    private static String format(ThreadInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId());
        if (info.isDaemon()) {
            sb.append(" daemon");
        }
        sb.append(" prio=").append(info.getPriority()).append(' ').append(info.getThreadState());
        // The lock name is set while the thread is blocked or waiting on an object; the owner is
        // null when no thread holds that lock.
        if (info.getLockName() != null) {
            sb.append(" on ").append(info.getLockName());
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
            }
        }
        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        for (int depth = 0; depth < stack.length; depth++) {
            sb.append("\n\tat ").append(stack[depth]);
            for (MonitorInfo monitor : monitors) {
                // Each locked monitor is printed under the frame at its recorded depth, the frame
                // where it was taken.
                if (monitor.getLockedStackDepth() == depth) {
                    sb.append("\n\t- locked ").append(monitor);
                }
            }
        }
        // Locked ownable synchronizers, such as a ReentrantLock, have no frame and are listed at
        // the end.
        for (LockInfo lock : info.getLockedSynchronizers()) {
            sb.append("\n\t- holds ").append(lock);
        }
        return sb.toString();
    }
}
