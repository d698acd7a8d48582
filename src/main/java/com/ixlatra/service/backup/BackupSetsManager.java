/*
 * Answers path selection against the current backup config and keeps two pieces of state under the
 * instance lock: pending scan requests and the selected roots last found on disk. Callers add
 * requests with rescan or adHocScanPath, and the scanner drains them all at once with
 * takeScanRequests, which also wakes any thread waiting in flushScheduledFiles for the list to
 * empty. The config is read through a supplier on every call, so changes to the backup sets take
 * effect without rebuilding this object.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The backup sets of the version 1 engine: what they select, which of their roots exist and are watched,
 * and the scans asked of the scanner, which takes them with {@link #takeScanRequests()}.
 */
public class BackupSetsManager {
    private static final Logger log = LoggerFactory.getLogger(BackupSetsManager.class, "BACKUP:: SETS:: ");

    /**
     * A scan asked of the scanner: of one path, or of whole backup sets (all of them when none is named).
     */
    public record ScanRequest(Path path, List<Long> backupSetIds, boolean checkForDeletes, boolean scanNow) { }

    private final Supplier<BackupConfig> config;
    private final FileUtilityService fileUtilityService;
    private final List<ScanRequest> scanRequests = new ArrayList<>();
    private final Set<Path> watchedRoots = new LinkedHashSet<>();

    public BackupSetsManager(Supplier<BackupConfig> config, FileUtilityService fileUtilityService) {
        this.config = config;
        this.fileUtilityService = fileUtilityService;
    }

    /**
     * True when any backup set selects the path.
     */
    public boolean isPathSelected(Path path) {
        // Takes no lock: it reads the config fresh, stops at the first set selecting the path, and
        // gives false when there are no sets.
        for (BackupSetConfig set : config.get().backupSets.values()) {
            if (set.backupPaths.getCombinedAgentPathSet().isSelected(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for a scan of the backup sets (all of them when no id is given).
     */
    public synchronized void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
        log.info("Rescan requested. backupSets={} checkForDeletes={} scanNow={}", Arrays.toString(backupSetIds), checkForDeletes, scanNow);
        // List.of copies the ids, and an empty list means all sets; a null id among them throws
        // NullPointerException before anything is queued.
        scanRequests.add(new ScanRequest(null, List.of(backupSetIds), checkForDeletes, scanNow));
    }

    /**
     * Asks for a scan of the path now, outside the schedule.
     */
    public synchronized void adHocScanPath(Path path) {
        log.info("Ad hoc scan requested. path={}", path);
        // A path request names no sets, never checks for deletes and always asks to scan now.
        scanRequests.add(new ScanRequest(path, List.of(), false, true));
    }

    /**
     * The scans asked since the last call, in order; the scanner runs them.
     */
    public synchronized List<ScanRequest> takeScanRequests() {
        // Copying and then clearing hands each pending request over exactly once; notifyAll
        // releases the flushScheduledFiles waiters, which find the list empty.
        List<ScanRequest> taken = new ArrayList<>(scanRequests);
        scanRequests.clear();
        notifyAll();
        return taken;
    }

    /**
     * Waits until the scanner has taken every requested scan, at most the timeout in ms.
     */
    public synchronized void flushScheduledFiles(long timeout) {
        // An absolute deadline keeps spurious or unrelated wakeups from stretching the wait: e.g.
        // a timeout of 1000 and a wakeup after 300 ms leaves 700. A timeout of 0 or less never
        // calls wait, which with 0 would wait with no limit.
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (!scanRequests.isEmpty() && left > 0) {
            try {
                // wait releases the lock, which is what lets takeScanRequests run and empty the
                // list meanwhile.
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method returns at once without the log
                // line.
                Thread.currentThread().interrupt();
                return;
            }
            left = end - System.currentTimeMillis();
        }
        // Running out of time is only logged; the caller gets no sign of it and the requests stay
        // queued.
        if (!scanRequests.isEmpty()) {
            log.info("Scheduled scans not taken within {}ms. pending={}", timeout, scanRequests.size());
        }
    }

    /**
     * Watches every selected root of the backup sets that exists on disk now, and returns those that did not
     * exist at the last refresh (on the first refresh: all that exist).
     */
    public synchronized Set<Path> refreshWatchPathsForNewlyExistingRoots() {
        Set<Path> existing = new LinkedHashSet<>();
        for (BackupSetConfig set : config.get().backupSets.values()) {
            PathSet paths = set.backupPaths.getCombinedAgentPathSet();
            for (Path root : paths.getAllSelectedPaths()) {
                // Each selected path of every set is checked for existence through the file
                // utility service, so a root appears once however many sets select it.
                if (fileUtilityService.exists(fileUtilityService.newFile(root.getSafePath()))) {
                    existing.add(root);
                }
            }
        }
        Set<Path> newlyExisting = new LinkedHashSet<>(existing);
        // The difference from the last watched set gives the new roots; e.g. watched {A,B} and now
        // existing {B,C} returns {C}, and watched becomes {B,C}, so a root that vanishes and comes
        // back is reported again.
        newlyExisting.removeAll(watchedRoots);
        watchedRoots.clear();
        watchedRoots.addAll(existing);
        if (!newlyExisting.isEmpty()) {
            log.info("Watching newly existing roots={}", newlyExisting);
        }
        return newlyExisting;
    }
}
