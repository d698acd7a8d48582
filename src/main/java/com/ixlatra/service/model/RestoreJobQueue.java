/*
 * Holds restore jobs keyed by restore id in insertion order, a priority per id, and an optional
 * requested id that can only point at a queued job. The public methods either lock the queue or
 * delegate to a method that does. add and remove update both maps inside the lock, then notify
 * observers and log outside it. listEligible returns the dispatchable jobs from the best priority
 * tier present. The priorities field is only reached through prioritiesMap, which recreates it
 * when it is null.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RestoreJobQueue extends Model {

    private static final Logger log = LoggerFactory.getLogger(RestoreJobQueue.class, "RestoreQueue:: ");
    private static final long serialVersionUID = -5585551359928346827L;

    /**
     * Insertion order drives list, listEligible and log; re-adding an existing id replaces the job
     * but keeps its original position.
     */
    private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<>();

    /**
     * 0 means no requested job; being transient, it reads back as 0 after deserialization.
     */
    private transient long requestedRestoreId = 0;

    private Map<Long, RestorePriority> priorities = new HashMap<>();

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized void clear() {
        items.clear();
        prioritiesMap().clear();
        requestedRestoreId = 0;
    }

    public synchronized RestoreJob getRequested() {
        // Values of 0 or below are treated as no request.
        if (requestedRestoreId > 0) {
            return items.get(requestedRestoreId);
        }

        return null;
    }

    public synchronized long getRequestedRestoreId() {
        return requestedRestoreId;
    }

    public synchronized void setRequestedRestoreId(long requestedRestoreId) {
        // An id that is not queued is ignored and the previous value is kept.
        if (items.containsKey(requestedRestoreId)) {
            this.requestedRestoreId = requestedRestoreId;
        }
    }

    public synchronized List<RestoreJob> list() {
        return new ArrayList<>(items.values());
    }

    public void add(RestoreJob ri) {
        add(ri, RestorePriority.NORMAL, true);
    }

    public void add(RestoreJob ri, RestorePriority priority) {
        add(ri, priority, true);
    }

    public void add(RestoreJob ri, boolean notify) {
        add(ri, RestorePriority.NORMAL, notify);
    }

    /**
     * Re-adding an id also overwrites its priority, and notify false skips only the observer call,
     * not the logging.
     */
    private void add(RestoreJob ri, RestorePriority priority, boolean notify) {
        synchronized (this) {
            items.put(ri.getRestoreId(), ri);
            prioritiesMap().put(ri.getRestoreId(), priority);
        }
        if (notify) {
            notifyObservers();
        }
        log.info("Added restore Job. id={}", ri);
    }

    /**
     * An unknown id returns null without notifying anyone. A removed job that is not completed is
     * marked canceled, and removing the requested job clears the request.
     */
    public RestoreJob remove(long id, RemoveRestoreJobReason reason) {
        RestoreJob ri;

        synchronized (this) {
            ri = items.remove(id);
            prioritiesMap().remove(id);
            if (id == requestedRestoreId) {
                requestedRestoreId = 0;
            }
        }
        if (ri != null) {
            if (!ri.isCompleted()) {
                ri.setCanceled(true);
            }
            // The new Exception only supplies the caller's stack trace for the log.
            log.infoWithDebugStack("Removed restore job. id={} reason={}", new Exception(), ri, reason);
            notifyObservers();
        }
        return ri;
    }

    /** Priority assigned to restoreId, or {@link RestorePriority#NORMAL} if unassigned. */
    public synchronized RestorePriority getPriority(long restoreId) {
        return prioritiesMap().getOrDefault(restoreId, RestorePriority.NORMAL);
    }

    /** Jobs not completed/canceled/paused and accepted by the caller's predicate, limited to the top priority tier among them. */
    public synchronized List<RestoreJob> listEligible(Predicate<RestoreJob> dispatchable) {
        // Ties are broken by the lowest enum ordinal, so an earlier-declared RestorePriority
        // constant ranks higher. For example, if one eligible job is NORMAL and another uses a
        // constant declared before NORMAL, only the second is returned.
        RestorePriority topTier = items.values().stream()
                .filter(ri -> !ri.isCompleted() && !ri.isCanceled() && !ri.isPaused()
                        && dispatchable.test(ri))
                .map(ri -> getPriority(ri.getRestoreId()))
                .min(Comparator.comparingInt(Enum::ordinal))
                .orElse(null);
        // No eligible job yields a new empty list rather than null.
        if (topTier == null) {
            return new ArrayList<>();
        }
        // The predicate runs again here, so the two passes agree only if it answers the same way
        // both times.
        return items.values().stream()
                .filter(ri -> !ri.isCompleted() && !ri.isCanceled() && !ri.isPaused()
                        && dispatchable.test(ri))
                .filter(ri -> getPriority(ri.getRestoreId()) == topTier)
                .collect(Collectors.toList());
    }

    /** Returns the priority map, creating it first if it is null. */
    private Map<Long, RestorePriority> prioritiesMap() {
        if (priorities == null) {
            priorities = new HashMap<>();
        }
        return priorities;
    }

    public synchronized RestoreJob get(long id) {
        return items.get(id);
    }

    public synchronized List<RestoreJob> getCanceledJobsByTarget(long targetId) {
        List<RestoreJob> matches = new ArrayList<>();
        // list() returns a copy; the nested call re-enters the same monitor.
        for (RestoreJob ri : list()) {
            if (ri.isCanceled() && ri.getTargetId() == targetId) {
                matches.add(ri);
            }
        }

        return matches;
    }

    /**
     * isEmpty, list and getPriority each lock separately, so the output may mix states if the
     * queue changes meanwhile; any Throwable is logged as a warning and not rethrown.
     */
    public void log(Logger log) {
        try {
            if (!isEmpty()) {
                for (RestoreJob ri : list()) {
                    log.info("id={} ({} priority)", ri, getPriority(ri.getRestoreId()));
                }
            } else {
                log.info("id=EMPTY");
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
