/*
 * Exposes backup operations to the rest of the service by forwarding nearly every call to a
 * BackupController, which arrives through setBackupController rather than the constructor. The
 * Guava idle-service start and stop hooks only log. Logic of its own lives in two places. The
 * first is a completeness check over every backup client's usage stats. The second is a priority
 * search: it orders the requested backup sets using the backup-sets config read from
 * IServiceConfig, then walks the clients to pick the first eligible target, moving to the next set
 * until one request succeeds.
 */
package com.renrilin.service.backup;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestorePriority;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.event.IListener;
import com.renrilin.io.path.Path;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.service.IUniversalService;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Singleton
public class BackupService extends AbstractIdleService implements IUniversalService
{

    private final static Logger log = LoggerFactory.getLogger(BackupService.class, "BACKUP:: ");
    /**
     * Live service config; only setHighestPriorityRequestedBackup reads it, to reach the
     * configured backup sets.
     */
    private IServiceConfig serviceConfig;

    /**
     * Assigned only by setBackupController; until then it is null and every forwarding method
     * below throws NullPointerException.
     */
    private BackupController backupController;

    @Inject
    BackupService(IServiceConfig serviceConfig)
    {
        this.serviceConfig = serviceConfig;
    }

    @Override
    protected void startUp() throws Exception
    {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        log.info("STARTED Backup service in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception
    {
        Stopwatch sw = Stopwatch.createStarted();
        log.info("STOPPED in {}", sw);
    }

    @Deprecated
    public void setBackupController(BackupController backupController) {
        // Rejects null, so once set the field stays non-null; a later call replaces the
        // controller.
        this.backupController = Objects.requireNonNull(backupController);
    }

    public void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
        backupController.getBackupSetsManager().rescan(checkForDeletes, scanNow, backupSetIds);
    }

    public void adHocScanPath(Path path) {
        backupController.getBackupSetsManager().adHocScanPath(path);
    }

    public boolean isPathSelected(Path path) {
        return backupController.getBackupSetsManager().isPathSelected(path);
    }

    public Set<Path> refreshWatchPathsForNewlyExistingRoots() {
        return backupController.getBackupSetsManager().refreshWatchPathsForNewlyExistingRoots();
    }

    public void modelChanged(Model model) {
        backupController.modelChanged(model);
    }

    public IBackupServer getBackupServer(BackupId backupId) {
        return backupController.getBackupServer(backupId);
    }


    public IBackupClient getBackupClient(long targetId) {
        return backupController.getBackupClient(targetId);
    }

    /**
     * Returns the controller itself, so BackupController is a BackupManager and callers get the
     * same object every other method delegates to.
     */
    public BackupManager getBackupManager() {
        return backupController;
    }

    public IBackupIdentity getSelf() {
        return backupController.getSelf();
    }

    public IArchiveKey getDataKey() {
        return backupController.getDataKey();
    }

    /**
     * Both set-up and started must hold on the controller; either one false gives false.
     */
    public boolean isReady() {
        return backupController.isSetUp() && backupController.isStarted();
    }

    public void setMigrationArchivePreservationEndTimestamp(long endTimestamp) {
        backupController.setMigrationArchivePreservationEndTimestamp(endTimestamp);
    }

    /**
     * Add restore with priority
     *
     * @param restoreJob
     * @param priority
     */
    public void addRestore(RestoreJob restoreJob, RestorePriority priority) {
        backupController.addRestore(restoreJob, priority);
    }

    public IListener addBackupListener(IBackupListener l) {
        return backupController.addBackupListener(l);
    }

    public void removeBackupListener(IListener l) {
        backupController.removeBackupListener(l);
    }

    public void sendEvent(IBackupEvent backupEvent) {
        backupController.sendEvent(backupEvent);
    }

    public PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException {
        return backupController.getPlanArchiveSpec(planUid);
    }

    /**
     * True when no client has remaining or scheduled files; with no clients at all noneMatch
     * yields true, so an empty client list counts as complete.
     */
    public boolean isBackupTotallyComplete() {
        return backupController.getBackupClients().stream()
                .noneMatch(this::isFilesToBackup);
    }

    /**
     * A client has work if either counter is positive; e.g. 0 remaining and 2 scheduled still
     * returns true.
     */
    private boolean isFilesToBackup(IBackupClient client) {
        BackupUsageStats usageStats = client.getStats().getOverallUsageStats();
        return usageStats.getNumRemainingFilesToBackup() > 0
                || usageStats.getNumScheduledFiles() > 0;
    }

    public void clearRequestedBackupTarget(IBackupClient target, Long backupSetId) {
        backupController.clearRequestedBackupTarget(target, backupSetId);
    }

    public void wakeupSelector(WakeupCode code) {
        backupController.wakeupSelector(code);
    }

    public BackupConfig getConfig() {
        return backupController.getConfig();
    }

    public List<IBackupClient> getBackupClients() {
        return backupController.getBackupClients();
    }

    /**
     * Converts the typed id to its primitive form for the controller, whereas
     * clearRequestedBackupTarget passes its Long straight through.
     */
    public void setRequestedBackupTarget(IBackupClient target, BackupSetId backupSetId) {
        backupController.setRequestedBackupTarget(target, backupSetId.asPrimitive());
    }

    /**
     * Orders the map's backup set ids by the configured priority, then tries each in that order
     * with requestForBackup and returns true at the first success. If every set fails, or the map
     * is empty, it logs and returns false. For example, with sets 1 and 2 where set 1 ranks first
     * but has no eligible client, set 2 is tried next.
     */
    public boolean setHighestPriorityRequestedBackup(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetPairs) {

        final BackupSetsConfigMap backupSets = serviceConfig.getConfig().serviceBackup.backup.backupSets;
        final List<BackupSetId> prioritizedBackupSets = backupSets.prioritizeBackupSets(backupSetTargetPairs.keySet());

        log.debug("setting highest priority requested backup. backupSetTargetPairs={}, prioritizedBackupSets={}",
                    backupSetTargetPairs, prioritizedBackupSets);

        for (BackupSetId backupSetId : prioritizedBackupSets) {

            Set<ComputerGuid> targetGuids = backupSetTargetPairs.get(backupSetId);

            boolean success = requestForBackup(backupSetId, targetGuids);

            if (success) {
                return true;
            } else {
                log.trace("could not request backup for backup set and targets. backupSet={} targetComputers={}",
                            backupSetId, targetGuids);
            }
        }

        log.info("No backup requested. backupSetTargetPairs={}, prioritizedBackupSets={}", backupSetTargetPairs, prioritizedBackupSets);
        return false;
    }

    /**
     * Scans clients in the order getBackupClients returns them and marks only the first one that
     * passes every filter: not this computer unless it is a child, authorized, has remaining or
     * scheduled files, and has a target id whose ComputerGuid is in targetGuids. Example: clients
     * [this computer, A unauthorized, B authorized with 3 remaining files and listed] selects B.
     */
    public boolean requestForBackup(BackupSetId backupSetId, Set<ComputerGuid> targetGuids) {

        final List<IBackupClient> targets = backupController.getBackupClients();

        log.trace("Searching for valid backup clients. targets={}", targets);

        for (IBackupClient target : targets) {

            // This computer is skipped as a target unless it is a child.
            if (target.isThisComputer() && !target.isChild()) {

                log.trace("Cannot request for backup. target is same as this computer. target={}", target);
                continue;

            }
            if (!target.isAuthorized()) {

                log.trace("Target is not authorized. target={}", target);
                continue;

            }
            if (!isFilesToBackup(target)) {

                log.trace("Target has no files to backup. target={}", target);
                continue;

            }
            // The target id is wrapped as a ComputerGuid so it can match entries in targetGuids.
            ComputerGuid computerGuid = ComputerGuid.of(target.getTargetId());

            if (!targetGuids.contains(computerGuid)) {

                log.trace("Not a valid target for backup set. target={} backupClients={}", target, targets);
                continue;

            }

            log.debug("Setting highest priority requested backup. backupSet={} targetComputer={}", backupSetId, target);
            setRequestedBackupTarget(target, backupSetId);
            return true;
        }

        log.debug("No valid targets provided for backup set. backupSet={}, targets={}", backupSetId, targetGuids);
        return false;
    }

    public void flushScheduledFiles(long timeout)
    {
        backupController.getBackupSetsManager().flushScheduledFiles(timeout);
    }
}
