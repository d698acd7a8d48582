/*
 * Serializable description and live state of one restore. Identity fields are fixed at
 * construction, restore groups are appended under the list's own lock, and options are set through
 * plain setters. Progress flags and counters are volatile, so the thread running the restore and
 * threads polling it see each other's writes without locking. The archive key is transient and
 * comes back null after deserialization. Generated restore ids come from one shared static
 * counter, so in one process they are distinct and increasing.
 */
package com.renrilin.backup.restore;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A restore of files from a backup archive: which user's files (source computer) from which destination
 * (target computer), the paths in restore groups (the paths of one backup set at one point in time), where
 * they go and how, and how far the restore has come.
 */
public class RestoreJob implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The last restore id handed out; ids are the current time in ms, or one more than the last. */
    private static final AtomicLong LAST_RESTORE_ID = new AtomicLong();

    /** The paths of one backup set as they were at the timestamp (0 for the newest versions). */
    public record RestoreGroup(PathSet pathSet, long timestamp) implements Serializable { }

    /**
     * Not final because generateRestoreId can replace the id after construction.
     */
    private long restoreId;
    private final int userId;
    private final long sourceId;
    private final long targetId;
    /**
     * Guarded by synchronizing on the list itself; every access in this class takes that lock.
     */
    private final List<RestoreGroup> restoreGroups = new ArrayList<>();

    /** Not serialized: the key never goes to disk with a queued job. */
    private transient IArchiveKey dataKey;
    /**
     * Boxed so that null can mean not set; the only setter takes a primitive long, so once set it
     * cannot be reset to null here.
     */
    private Long nodeGuid;
    private boolean includeDeleted;
    private long numBytesToRestore;
    private int numFilesToRestore;
    /**
     * Null until set; unlike the order strategy below, it has no default.
     */
    private ExistingFilesRestoreStrategy existingFileRestoreStrategy;
    /**
     * Same pattern as nodeGuid: null until the primitive setter is called.
     */
    private Long osGid;
    private Long osUid;
    private String restorePath;
    private FilePermissionsRestoreStrategy filePermissionsRestoreStrategy;
    /**
     * Defaults to archive order, the same fallback FileRestoreOrderStrategy.fromId uses, so a job
     * that never sets it still has an order.
     */
    private FileRestoreOrderStrategy fileRestoreStrategy = FileRestoreOrderStrategy.ARCHIVE_ORDER;
    private String userName;
    private boolean validate;
    private boolean localRestore;
    private RestoreType restoreType;
    private ClientRestoreSubType clientRestoreSubType;
    private long acceptingGuid;
    private PlanUid planUid;

    /**
     * Progress setters replace values whole and there is no increment method; volatile makes each
     * single write visible to other threads.
     */
    private volatile boolean completed;
    private volatile boolean canceled;
    private volatile boolean paused;
    private volatile int numFilesRestored;
    private volatile int problemCount;
    private volatile int failedChecksumCount;

    /**
     * A restore with a new restore id.
     */
    public RestoreJob(int userId, long sourceId, long targetId) {
        // Passing 0 makes the other constructor generate a fresh id.
        this(0, userId, sourceId, targetId);
    }

    /**
     * @param restoreId the id the restore was given elsewhere, or 0 for a new one
     */
    public RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.userId = userId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        // Only a positive id is kept; 0 or a negative value gets a generated id instead.
        if (restoreId > 0) {
            this.restoreId = restoreId;
        } else {
            generateRestoreId();
        }
    }

    /**
     * Gives the restore a new id, unique in this process and later than any id handed out before it.
     */
    public void generateRestoreId() {
        long now = System.currentTimeMillis();
        // Atomically takes the larger of last+1 and the clock, so generated ids never repeat and
        // never go backwards, even within one millisecond or when the clock steps back. Example:
        // last 1000 and now 1000 gives 1001; last 1000 and now 5000 gives 5000.
        restoreId = LAST_RESTORE_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    public long getRestoreId() {
        return restoreId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        // Holds the list lock so an add cannot interleave with the copies the readers below take.
        synchronized (restoreGroups) {
            restoreGroups.add(new RestoreGroup(pathSet, timestamp));
        }
    }

    /** The restore groups, in the order they were added. */
    public List<RestoreGroup> getRestoreGroups() {
        synchronized (restoreGroups) {
            // Copies under the lock, so callers get an immutable snapshot they can use without
            // holding the lock.
            return List.copyOf(restoreGroups);
        }
    }

    /**
     * The selected paths of all restore groups that lie in no other selected path of the restore.
     */
    public List<Path> getAllTopLevelPaths() {
        // Gathers every group's selected paths under the lock, then runs the containment check on
        // this local list outside the lock.
        List<Path> selected = new ArrayList<>();
        synchronized (restoreGroups) {
            for (RestoreGroup group : restoreGroups) {
                selected.addAll(group.pathSet().getAllSelectedPaths());
            }
        }
        List<Path> topLevel = new ArrayList<>();
        for (Path path : selected) {
            // A path is dropped when some other, unequal selected path reports that it contains
            // it; for example, if /a contains /a/b and both are selected, only /a remains. The
            // check compares every pair, so cost grows with the square of the selection.
            boolean inAnother = selected.stream().anyMatch(other -> !other.equals(path) && other.contains(path));
            // Equal paths from different groups do not hide each other, so this check keeps only
            // the first copy, in group order.
            if (!inAnother && !topLevel.contains(path)) {
                topLevel.add(path);
            }
        }
        // A read-only view of a list built fresh on every call.
        return Collections.unmodifiableList(topLevel);
    }

    /**
     * True while write-permission enforcement is on: the restore tool then writes the files as the user.
     */
    public boolean isUsingRestoreTool() {
        // Reads a shared static value on every call, not a per-job setting, so all jobs get the
        // same answer at a given moment.
        return IRestoreToolService.writePermissionEnforcementEnabled.get();
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public void setDataKey(IArchiveKey dataKey) {
        // After deserialization this field is null until it is set again here.
        this.dataKey = dataKey;
    }

    /** The storage node of the target that holds the archive, or null when it is not known. */
    public Long getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public ExistingFilesRestoreStrategy getExistingFileRestoreStrategy() {
        return existingFileRestoreStrategy;
    }

    public void setExistingFileRestoreStrategy(ExistingFilesRestoreStrategy existingFileRestoreStrategy) {
        this.existingFileRestoreStrategy = existingFileRestoreStrategy;
    }

    public Long getOsGid() {
        return osGid;
    }

    public void setOsGid(long osGid) {
        this.osGid = osGid;
    }

    public Long getOsUid() {
        return osUid;
    }

    public void setOsUid(long osUid) {
        this.osUid = osUid;
    }

    /** The folder everything is restored into, or null to restore to the original locations. */
    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    public FilePermissionsRestoreStrategy getFilePermissionsRestoreStrategy() {
        return filePermissionsRestoreStrategy;
    }

    public void setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy filePermissionsRestoreStrategy) {
        this.filePermissionsRestoreStrategy = filePermissionsRestoreStrategy;
    }

    public FileRestoreOrderStrategy getFileRestoreStrategy() {
        return fileRestoreStrategy;
    }

    public void setFileRestoreStrategy(FileRestoreOrderStrategy fileRestoreStrategy) {
        this.fileRestoreStrategy = fileRestoreStrategy;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Whether restored files are checked against their checksums. */
    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /** Whether the archive is on this device, so nothing goes over the network. */
    public boolean isLocalRestore() {
        return localRestore;
    }

    public void setLocalRestore(boolean localRestore) {
        this.localRestore = localRestore;
    }

    public RestoreType getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(RestoreType restoreType) {
        this.restoreType = restoreType;
    }

    public ClientRestoreSubType getClientRestoreSubType() {
        return clientRestoreSubType;
    }

    public void setClientRestoreSubType(ClientRestoreSubType clientRestoreSubType) {
        this.clientRestoreSubType = clientRestoreSubType;
    }

    /** The computer that writes the restored files. */
    public long getAcceptingGuid() {
        return acceptingGuid;
    }

    public void setAcceptingGuid(long acceptingGuid) {
        this.acceptingGuid = acceptingGuid;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public void setPlanUid(PlanUid planUid) {
        this.planUid = planUid;
    }

    // ---- progress, set by the restore as it runs ----

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public void setNumFilesRestored(int numFilesRestored) {
        this.numFilesRestored = numFilesRestored;
    }

    /** Files that could not be restored. */
    public int getProblemCount() {
        return problemCount;
    }

    public void setProblemCount(int problemCount) {
        this.problemCount = problemCount;
    }

    /** Restored files whose checksum did not match. */
    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    public void setFailedChecksumCount(int failedChecksumCount) {
        this.failedChecksumCount = failedChecksumCount;
    }

    @Override
    public String toString() {
        // Reads the group count under the list lock; the other fields are read without it.
        int groups;
        synchronized (restoreGroups) {
            groups = restoreGroups.size();
        }
        // Status flags appear only when true, e.g. RestoreJob[..., groups=2, restorePath=null,
        // paused].
        return "RestoreJob[" + restoreId + ", user=" + userId + ", source=" + sourceId + ", target=" + targetId
            + ", " + restoreType + "/" + clientRestoreSubType + ", groups=" + groups + ", restorePath=" + restorePath
            + (completed ? ", completed" : "") + (canceled ? ", canceled" : "") + (paused ? ", paused" : "") + "]";
    }
}
