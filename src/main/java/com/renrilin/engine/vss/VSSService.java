package com.renrilin.engine.vss;

import com.renrilin.backup.input.IOpenFilesCheckByBackupSet;
import com.renrilin.backup.input.IOpenFilesCheckByPlan;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.RootPathsUtility;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * Maintains a Windows VolumeShadowSet that coordinates the creation of shadow files for use
 * when backing up locked files.
 */
@AuthScope
public class VSSService extends AbstractIdleService
                        implements IAuthorizedService,
                                   IEngineDiagResponder,
                                   IShadowFileProvider {
    private static final Logger log = LoggerFactory.getLogger(VSSService.class, " VSS::");

    @PropertyContainer
    public static class Config {
        @Property(
            name = "backup.vss.initialize.retry.interval.minutes",
            defaultValue = "1440", // 24 hours
            requiresRestart = false
        )
        @PropertyDescription("The number of minutes between attempts to initialize VSS.")
        public static TimeProperty INITIALIZE_RETRY_INTERVAL = TimeProperty.create(TimeUnit.MINUTES);

        @Property(
            name = "backup.vss.snapshot.interval.seconds",
            defaultValue = "60",
            requiresRestart = false
        )
        @PropertyDescription("The minimum number of seconds between VSS snapshots.")
        public static TimeProperty SNAPSHOT_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);


        /**
         * Read only in the constructor, so changes apply after a restart.
         */
        @Property(
            name = "backup.vss.availability.recheck.seconds",
            defaultValue = "3600", // 1 hour
            requiresRestart = true
        )
        @PropertyDescription("The number of seconds to reuse the result of a VSS availability check before rechecking again.")
        public static TimeProperty AVAILABILITY_RECHECK = TimeProperty.create(TimeUnit.SECONDS);
    }

    // always the underlying VolumeShadowService used by this service (see isWindows).
    @GuardedBy("this")
    private final VolumeShadowService vss;

    // The current shadow set; created and closed only by this service.
    @GuardedBy("this")
    private IVolumeShadowSet volumeShadowSet;

    /**
     * Computed once at construction. Always empty off Windows, so only the test flag can make a
     * file eligible there.
     */
    private final Set<String> fixedDrives;

    /**
     * Time of the last first-time creation attempt; 0 means the next attempt is not throttled.
     */
    @GuardedBy("this") private long lastInitAttemptTime = 0;

    // TODO better code abstraction so we don't need to check isWindows
    private final boolean isWindows;

    private final Supplier<Boolean> isAvailableSupplier;

    // variable for testing
    private final boolean treatAllPathsAsFixedDrive;

    // Files and drives whose snapshot open hung this session, so they are not retried.
    @GuardedBy("this") private final Set<String> blacklistedFiles = new HashSet<>();
    /**
     * Drive keys are upper-cased roots from getDriveOf.
     */
    @GuardedBy("this") private final Set<String> blacklistedDrives = new HashSet<>();
    // Per-drive VSS open hang count, keyed by drive root path
    @GuardedBy("this") private final Map<String, Integer> drivesHangCount = new HashMap<>();

    @VisibleForTesting
    static final int MAX_DRIVE_HANGS_BEFORE_BLACKLIST = 5;

    @VisibleForTesting
    static final int MAX_SYSTEM_DRIVE_HANGS_BEFORE_BLACKLIST = 10;

    // Single-thread executor running VolumeShadowSet.open(), which has no timeout of its own.
    // Running the open here and waiting via Future.get with a timeout lets us give up on a hung
    // native call. The executor is nulled whenever its thread is abandoned so the next open
    // creates a fresh one.
    @GuardedBy("this") private ExecutorService openExecutor;

    // The future for a hung open. Non-null only while that native call is still inside Windows.
    // The next open attempt checks this before proceeding; if still running the attempt returns false
    // without spawning another thread.
    @GuardedBy("this") private Future<Boolean> pendingOpen;

    // Timeout for the VolumeShadowSet.open() call
    @VisibleForTesting
    static long OPEN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);

    public VSSService() {
        this(createVolumeShadowService(), false); // pretendIsWindows==false, use real behavior
    }

    private static VolumeShadowService createVolumeShadowService() {
        if (!SystemProperties.isOs(Os.Windows)) {
            // Non-Windows path uses no native handle.
            return VolumeShadowService.getInstance(null);
        }
        try (final CPNative cpNative = new CPNative()) {
            return VolumeShadowService.getInstance(cpNative.getWindowsCPNative());
        } catch (Exception e) {
            // Falls back to a service without a native handle, so construction never fails here.
            log.warn("Failed to initialize CPNative for VSS", e);
            return VolumeShadowService.getInstance(null);
        }
    }

    public VSSService(final VolumeShadowService vss, boolean pretendIsWindows) {
        this.vss = vss;

        this.fixedDrives = getFixedDrives();

        this.isWindows = SystemProperties.isOs(Os.Windows) || pretendIsWindows; // so we can test on non-Windows
        this.treatAllPathsAsFixedDrive = pretendIsWindows; // only set to true for testing
        // Availability is cached for AVAILABILITY_RECHECK, for example 3600 s = 3,600,000 ms. The
        // expiry is read once here, which is why that property requires a restart.
        isAvailableSupplier = Suppliers.memoizeWithExpiration(this::isVssAvailableImpl, Config.AVAILABILITY_RECHECK.getMillis(), TimeUnit.MILLISECONDS);

        if (isWindows) { log.debug("constructed"); }
    }

    @Override
    public synchronized void startUp() throws TimeoutException {
        // Off Windows the service starts with no snapshot work.
        if (!isWindows) { return; }

        log.debug("STARTING, fixed drives={}", LangUtils.toString(fixedDrives));
        Stopwatch sw = Stopwatch.createStarted();

        // Clean up older shadow copies
        cleanupOldSnapshots();

        // attempt to create the volume shadow set, so we know VSS is "ready to go" before the first backup occurs.
        checkVolumeShadowSetCreation();

        log.info("STARTED VSSService in {}", sw);
    }

    @Override
    public synchronized void shutDown() {
        if (!isWindows) { return; }

        Stopwatch sw = Stopwatch.createStarted();
        log.debug("STOPPING");

        // Old snapshots are cleaned up only when a set was open at shutdown.
        if (volumeShadowSet != null) {
            closeVolumeShadowSet();
            vss.cleanup();
        }

        // Clear all state so blacklists and per-drive hang counts do not carry over
        // to the next service lifecycle.
        blacklistedFiles.clear();
        // Cleared together with the hang counts so a restarted service starts with full limits per
        // drive.
        blacklistedDrives.clear();
        drivesHangCount.clear();

        if (openExecutor != null) {
            // Interrupts an idle or running worker. The native open itself may not respond to
            // interruption.
            openExecutor.shutdownNow();
            openExecutor = null;
        }
        // Dropping the future lets the next lifecycle open even if a native call from this one is
        // still stuck.
        pendingOpen = null;

        log.info("STOPPED VSSService in {}", sw);
    }

    // Returns the existing or newly created backup shadow copy for the given plan, if possible.
    public synchronized Optional<VolumeShadowFile> getVolumeShadowFile(
        File realFile,
        PlanUid planUid, // nullable
        IOpenFilesCheckByPlan eligibilityCheck
    ) {
        if (!isWindows) {
            log.debug("VSS is only active on windows, not returning shadow: {}", realFile);
            return Optional.empty();
        }
        if (!isEligible(realFile, planUid, eligibilityCheck)) {
            log.debug("File is not eligible for shadow copy, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        return getVolumeShadowFile(realFile);
    }

    // Returns the existing or newly created backup shadow copy for the given backup set, if possible.
    public synchronized Optional<VolumeShadowFile> getVolumeShadowFile(
        File realFile,
        Long backupSetId,
        IOpenFilesCheckByBackupSet eligibilityCheck
    ) {
        if (!isWindows) {
            log.debug("VSS is only active on windows, not returning shadow: {}", realFile);
            return Optional.empty();
        }
        if (!isEligible(realFile, backupSetId, eligibilityCheck)) {
            log.debug("File is not eligible for shadow copy, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        return getVolumeShadowFile(realFile);
    }

    public boolean getCachedIsVssAvailable() {
        return isAvailableSupplier.get();
    }

    // Uncached availability check backing isAvailableSupplier.
    private boolean isVssAvailableImpl() {
        return vss.isAvailable();
    }

    /**
     * Callers hold the monitor; both public overloads are synchronized. The checks run cheapest
     * first and each returns empty rather than throwing.
     */
    private Optional<VolumeShadowFile> getVolumeShadowFile(File realFile) {
        // Skip files whose snapshot open hung earlier this session. This is independent of
        // drive-level blacklisting so that other files on the same drive keep VSS.
        if (blacklistedFiles.contains(realFile.getAbsolutePath())) {
            log.debug("SKIP VSS - file is blacklisted after a previous hung snapshot, file={}", realFile);
            return Optional.empty();
        }

        // If this drive already hung on open repeatedly this session, we refuse to create any new
        // snapshots on it, including files we've never seen, so each new file doesn't pay the hang cost.
        String drive = getDriveOf(realFile);
        // Paths shorter than three characters have no drive and skip the drive-level check.
        if (drive != null && blacklistedDrives.contains(drive)) {
            log.debug("SKIP VSS - drive {} is blacklisted after repeated hung snapshots, file={}", drive, realFile);
            return Optional.empty();
        }

        // This thread synchronization is here to protect calls to VolumeShadowSet.open(), which is expensive.
        if (volumeShadowSet == null) {

            long now = Time.getNowInMillis();
            // Throttles first-time creation. With the default of 1440 minutes (86,400,000 ms) and
            // a failed attempt at time T, the next attempt is allowed only from T + 86,400,000.
            // lastInitAttemptTime of 0 never blocks.
            if (now - Config.INITIALIZE_RETRY_INTERVAL.getValueAsInt(TimeUnit.MILLISECONDS) < lastInitAttemptTime) {
                log.debug("SKIP re-create snapshot to avoid excessive attempts, not returning shadow: {}", realFile);
                return Optional.empty();
            }
            lastInitAttemptTime = now;

            if (!openVolumeShadowSet(realFile)) {
                log.debug("Could not open VolumeShadowSet, not returning shadow: {}", realFile);
                return Optional.empty();
            }
        }

        // A file changed after the snapshot was taken would be read at its old content, so a newer
        // snapshot is needed.
        if (realFile.lastModified() > volumeShadowSet.getTimestamp()) {
            // Snapshot is STALE, technically file may still exist in it.  This may lead to excessive re-opening
            // of the snapshot, if we start to see lots of this, we need to consider a smarter algorithm to reuse
            // this snapshot.
            log.debug("VolumeShadowSet is STALE, re-opening to handle file: {}", realFile);

            if (!reopenVolumeShadowSet(realFile)) {
                log.debug("Could not re-open VolumeShadowSet, not returning shadow: {}", realFile);
                return Optional.empty();
            }
        }

        // The set may return null for a file it cannot map.
        Optional<VolumeShadowFile> shadowFile = Optional.ofNullable(volumeShadowSet.getVolumeShadowFile(realFile));
        if (!shadowFile.isPresent()) {
            log.debug("VolumeShadowSet returned null, not returning shadow: {}", realFile);
        }

        return shadowFile;
    }

    /**
     * Returns the number of hangs allowed before blacklisting a drive.
     * The system drive has a higher hang limit than other drives.
     */
    private static int getDriveHangLimit(String drive) {
        // A null drive gets the lower, non-system limit.
        return drive != null && isSystemDrive(drive)
            ? MAX_SYSTEM_DRIVE_HANGS_BEFORE_BLACKLIST
            : MAX_DRIVE_HANGS_BEFORE_BLACKLIST;
    }

    private static final Supplier<String> SYSTEM_DRIVE_SUPPLIER = Suppliers.memoize(() -> {
        String systemDrive = System.getenv("SystemDrive");
        if (systemDrive == null || systemDrive.isEmpty()) {
            systemDrive = "C:";
        }
        // Normalised to the same form as getDriveOf, for example "c:" becomes "C:\", so equals()
        // matches. Falls back to "C:" when the variable is unset or empty.
        return (systemDrive + "\\").toUpperCase();
    });

    /**
     * Returns true if the given drive is the Windows system drive.
     */
    private static boolean isSystemDrive(String drive) {
        // Off Windows, no drive is the system drive, so tests with pretendIsWindows always use the
        // non-system limit.
        if (drive == null || !SystemProperties.isOs(Os.Windows)) {
            return false;
        }
        return SYSTEM_DRIVE_SUPPLIER.get().equals(drive);
    }

    // Returns the upper-cased drive root (e.g. "C:\") for a path, or null if the path is too short.
    private static String getDriveOf(File realFile) {
        if (realFile == null) {
            return null;
        }
        String absolute = realFile.getAbsolutePath();
        if (absolute.length() < 3) {
            return null;
        }
        // For example "c:\Users\a.txt" gives "C:\". The result is only used as a key in
        // drivesHangCount and blacklistedDrives.
        return absolute.substring(0, 3).toUpperCase();
    }

    private static Set<String> getFixedDrives() {
        Set<String> volumes = new HashSet<>();

        if (SystemProperties.isOs(Os.Windows)) {
            final RootPathsUtility rpu = new RootPathsUtility();
            final Collection<Volume> fixedRootFiles = rpu.getFixedRootFiles();
            for (Volume fixedRoot : fixedRootFiles) {
                // Upper-cased so drive matching ignores letter case.
                String fixedVolume = fixedRoot.rootDir().getPath().toUpperCase();
                volumes.add(fixedVolume);
            }
        }

        return volumes;
    }

    private boolean isFileOnFixedDrive(File file) {
        if (treatAllPathsAsFixedDrive) {
            log.debug("Treating ALL paths as fixed for testing: {}", file);
            return true;
        }
        // Must produce the same upper-cased "X:\" form as the entries built in getFixedDrives.
        String drive = file.getAbsolutePath().substring(0, 3).toUpperCase();  // "C:\"
        return fixedDrives.contains(drive);
    }

    private void cleanupOldSnapshots() {
        if (!vss.isAvailable()) {
            log.debug("Skipping cleanup, vss not available");
            return;
        }
        vss.cleanup();
    }

    // attempt to create the volume shadow set, so we know VSS is "ready to go" before the first backup occurs.
    // even if creation fails this should let us technically proceed,
    // since any future attempts via getVolumeShadowFile() would retry again.
    private void checkVolumeShadowSetCreation() {
        if (!vss.isAvailable()) {
            log.debug("Unable to create VolumeShadowSet, vss not available");
            return;
        }
        try {
            vss.createVolumeShadowSet();
        } catch (final Exception e) {
            log.warn("Failed to open VolumeShadowService, message={}, cause={}", e.getMessage(), e.getCause());
            // Stamping a failed startup attempt makes the first getVolumeShadowFile wait a full
            // retry interval. On success the created set is discarded and lastInitAttemptTime
            // stays 0.
            lastInitAttemptTime = Time.getNowInMillis();
        }
    }

    private boolean isEligible(File file, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck) {
        if (!isFileEligible(file)) {
            return false;
        }

        // A null planUid skips the plan check; only the file checks apply.
        if (planUid != null && !eligibilityCheck.getBackupOpenFilesForPlanUid(planUid)) {
            log.debug("SKIP VSS -- disabled for plan={}, file={}",planUid, file);
            return false;
        }

        return true;
    }

    private boolean isEligible(File file, Long backupSetId, IOpenFilesCheckByBackupSet eligibilityCheck) {
        if (!isFileEligible(file)) {
            return false;
        }

        // backupSetId is passed to the check as given, including null.
        if (!eligibilityCheck.getBackupOpenFilesForBackupSetId(backupSetId)) {
            log.debug("SKIP VSS - not enabled (backupOpenFiles==false), backupSetId={}, file={}", backupSetId, file);
            return false;
        }

        return true;
    }

    private boolean isFileEligible(File file) {
        if (file == null) {
            log.debug("SKIP VSS - file is null");
            return false;
        }
        // Only regular files get shadow copies.
        if (file.isDirectory()) {
            log.debug("SKIP VSS -- file is a directory, file={}", file);
            return false;
        }
        if (!isFileOnFixedDrive(file)) {
            log.debug("SKIP VSS -- drive not fixed, file={}", file);
            return false;
        }

        return true;
    }

    private boolean reopenVolumeShadowSet(File realFile) {
        // With no open set, the last open time is 0, so the interval check always passes.
        long lastOpenTime = volumeShadowSet == null ? 0 : volumeShadowSet.getTimestamp();

        long now = Time.getNowInMillis();
        // Limits stale re-opens. A set stamped at 10:00:00 with the default of 60 seconds cannot
        // be replaced before 10:01:00; until then stale files get no shadow.
        if (now - Config.SNAPSHOT_INTERVAL.getValueAsInt(TimeUnit.MILLISECONDS) < lastOpenTime) {
            log.debug("SKIP re-open VolumeShadowSet, too soon");
            return false;
        }

        return openVolumeShadowSet(realFile);
    }

    // Returns true if the shadow set was successfully opened.
    // Returns false on failure, if the open timed out, or if a previous open is still pending.
    // In the timeout case the uninterruptible JNA call continues on the executor daemon thread,
    // and the blacklist stays intact for the rest of this session.
    private boolean openVolumeShadowSet(final File realFile) {
        // Closing first also resets lastInitAttemptTime to 0 when a set was open. So after a
        // failed stale re-open, the next call takes the init path and is not throttled by the
        // retry interval. Every failure below leaves volumeShadowSet null.
        closeVolumeShadowSet();

        if (!vss.isAvailable()) {
            log.debug("unable to open VolumeShadowSet, vss not available");
            return false;
        }

        // If a previous open may still be running inside Windows, do not spawn
        // another thread on top of it. Once that call returns, pendingOpen is cleared
        // here and the next open attempt may proceed. Until then no new open is possible; try again later.
        if (pendingOpen != null) {
            // Once the hung call finally returns, its future is done and the next attempt proceeds
            // on a fresh executor.
            if (!pendingOpen.isDone()) {
                log.warn("SKIP VSS open - a previous snapshot attempt has not yet returned from Windows; will retry later."
                    + " trigger={}", realFile);
                return false;
            }
            pendingOpen = null;
        }

        // Clamped to at least 1 ms so that a zero or negative test value still gives the worker a
        // moment before Future.get reports a timeout.
        long timeoutMs = Math.max(1, OPEN_TIMEOUT_MILLIS);
        // Creation is wrapped separately from the open-run so constructor-level failures
        // leave volumeShadowSet null and can be retried next time the file is accessed
        final IVolumeShadowSet newShadowSet;
        try {
            // Creation runs on the calling thread without a timeout; only open() is watched.
            newShadowSet = vss.createVolumeShadowSet();
        } catch (Exception e) {
            log.warn("Failed to create VolumeShadowSet, message={}, cause={}", e.getMessage(), e.getCause());
            return false;
        }
        log.info("VSS open: trigger={}, volumes={}, timeoutMs={}",
                 realFile, LangUtils.toString(fixedDrives), timeoutMs);
        // Start the clock on the open call.
        Stopwatch st = Stopwatch.createStarted();

        // Create executor if needed
        if (openExecutor == null) {
            openExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "VSSOpenWatchdog");
                // Daemon, so a worker stuck in Windows never keeps the JVM from exiting.
                t.setDaemon(true);
                return t;
            });
        }
        // Submit the open operation as a future, so we can time it out and not let a hang block us
        final Future<Boolean> future = openExecutor.submit(() -> newShadowSet.open(fixedDrives));
        boolean opened;
        try {
            // A null result from open() counts as not opened.
            opened = Boolean.TRUE.equals(future.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (TimeoutException te) {
            // The open op didn't resolve within our timeout.
            // Keep this *exact* future in pendingOpen. Later open attempts
            // check it and are skipped until Windows returns.
            pendingOpen = future;
            // Timeout expired and we didn't successfully open the vss.
            recordHangAndUpdateBlacklist(realFile, st);
            // Jettison the thread
            openExecutor = null;
            return false;
        } catch (InterruptedException ie) {
            // Restore the interrupt flag for the caller. pendingOpen is not set here, unlike the
            // timeout path.
            Thread.currentThread().interrupt();
            future.cancel(true);
            log.warn("VSS open interrupted, message={}", ie.getMessage());
            return false;
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            log.warn("Failed to open VolumeShadowService, message={}, cause={}",
                     cause != null ? cause.getMessage() : ee.getMessage(), cause);
            newShadowSet.close();
            return false;
        }

        // Open finished within the timeout.
        // open() itself returns true or false, that's the return value.
        // Save the KNOWN-GOOD volumeShadowSet, we can assign it out now.
        if (opened) {
            // Only a set whose open() returned true is stored; a failed one is closed.
            volumeShadowSet = newShadowSet;
            log.info("VSS open done: opened=true, elapsedMs={}, trigger={}",
                     st.elapsed(TimeUnit.MILLISECONDS), realFile);
        } else {
            log.info("VSS open done: opened=false, elapsedMs={}, trigger={}",
                     st.elapsed(TimeUnit.MILLISECONDS), realFile);
            newShadowSet.close();
        }

        return opened;
    }

    /**
     * Record that an open call hung for this file/drive. The drive-level counter grants a
     * number of retries (higher for the system drive) before blacklisting the drive for this session.
     * In either case we blacklist the file itself so it is never retried this session. */
    @GuardedBy("this")
    private void recordHangAndUpdateBlacklist(final File realFile, final Stopwatch st) {
        long elapsedMs = st.elapsed(TimeUnit.MILLISECONDS);
        String drive = getDriveOf(realFile);
        // Always blacklist the file now, so repeated failures for the same file stay bounded
        if (realFile != null) {
            blacklistedFiles.add(realFile.getAbsolutePath());
        }
        int driveHangs = 0;
        int driveHangLimit = getDriveHangLimit(drive);
        if (drive != null) {
            // Hangs accumulate per drive for the session. A non-system drive is blacklisted on its
            // 5th hang, the system drive on its 10th.
            driveHangs = drivesHangCount.getOrDefault(drive, 0) + 1;
            drivesHangCount.put(drive, driveHangs);
            if (driveHangs >= driveHangLimit) {
                blacklistedDrives.add(drive);
            }
        }
        // Same condition as the blacklist check above. A null drive always takes the per-file
        // branch and reports driveHangs 0.
        if (drive != null && driveHangs >= driveHangLimit) {
            // This drive is now disabled for this session.
            log.warn("VSS open TIMED OUT after {}ms; abandoning JNA call and "
                     + "DISABLING VSS for drive {} for the remainder of this session (hangs on this drive: {})."
                     + " trigger={}", elapsedMs, drive, driveHangs, realFile);
        } else {
            // Otherwise the drive still has retry attempts left; only this file is
            // blacklisted for the rest of this session.
            log.warn("VSS open TIMED OUT after {}ms; abandoning JNA call and "
                     + "DISABLING VSS for this file for the remainder of this session."
                     + " trigger={}, drive={}, driveHangs={}", elapsedMs, realFile, drive, driveHangs);
        }
    }

    @VisibleForTesting
    synchronized void closeVolumeShadowSet() {
        if (volumeShadowSet != null) {
            volumeShadowSet.close();
            volumeShadowSet = null;
            // A closed set means the next first-time creation is not throttled by an earlier
            // attempt.
            lastInitAttemptTime = 0;
        }
    }

    @VisibleForTesting
    synchronized Set<String> getBlacklistedFiles() {
        // A copy, so callers never observe later changes made under the lock.
        return Collections.unmodifiableSet(new HashSet<>(blacklistedFiles));
    }

    @VisibleForTesting
    synchronized Set<String> getBlacklistedDrives() {
        return Collections.unmodifiableSet(new HashSet<>(blacklistedDrives));
    }

    @Override
    public JsonElement getDiagnostics() {
        final JsonObject diagObj = new JsonObject();
        diagObj.addProperty("IsWindows", isWindows);
        diagObj.addProperty("TreatAllPathsAsFixedDrive", treatAllPathsAsFixedDrive);
        // Read outside the lock. 0 shows as the epoch when no attempt was recorded.
        diagObj.add("LastInitTime", JsonUtil.toJson(new Date(lastInitAttemptTime)));
        // Queried fresh, so this can list drives that differ from the set fixed at construction
        // and used for opens.
        diagObj.add("FixedDrives", JsonUtil.toJsonFromStringCollection(getFixedDrives()));
        synchronized (this) {
            diagObj.add("BlacklistedFiles", JsonUtil.toJsonFromStringCollection(new HashSet<>(blacklistedFiles)));
            diagObj.add("BlacklistedDrives", JsonUtil.toJsonFromStringCollection(new HashSet<>(blacklistedDrives)));
            // True while the most recent open call is still stuck inside Windows
            diagObj.addProperty("PendingOpenInFlight", pendingOpen != null && !pendingOpen.isDone());
        }
        return diagObj;
    }
}
