/*
 * Acts as the backup manager. It holds the identity and data key given to setUp, reads the live
 * backup config, and keeps the registries the engines fill in; getBackupNotReadyCode reports
 * readiness. Work reaches the engines through two unbounded blocking queues: start, a requested
 * backup, a restore-queue change and an idle check each queue a wakeup code the selector polls,
 * and wakeupConnector feeds the connector in the same way. Calls go constructor, setUp, then
 * start, and backup is enabled only once all three have run with a data key. Concurrent
 * collections and volatile fields let engine threads and callers share this state without locks.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.RestorePriority;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IListener;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The backup of this device: its identity and data key once authorized, the backup sets (from the service
 * config), the clients to its backup targets and the servers of backups it receives (which the engines
 * register), the restore queue, the plans the authority defined (from the social network), the targets
 * requested for backup, and the backup listeners. Engines wait for work with {@link #awaitSelectorWakeup} and {@link #awaitConnectorWakeup}.
 */
public class BackupController implements BackupManager {
    private static final Logger log = LoggerFactory.getLogger(BackupController.class, "BACKUP:: ");

    private final ServiceConfig serviceConfig;
    private final RestoreJobQueue restoreQueue;
    private final IServiceModel serviceModel;
    private final BackupSetsManager backupSetsManager;

    /**
     * A copy-on-write list, so lookups, snapshots and log can iterate while engines add or remove
     * clients.
     */
    private final List<IBackupClient> backupClients = new CopyOnWriteArrayList<>();
    private final Map<BackupId, IBackupServer> backupServers = new ConcurrentHashMap<>();
    /**
     * Keyed by backup set id: each set has at most one requested target, and a later request for
     * the same set replaces the earlier one.
     */
    private final Map<Long, IBackupClient> requestedBackupTargets = new ConcurrentHashMap<>();
    /**
     * Keyed by the handle addBackupListener returns, so removal needs only that handle and one
     * listener can be added twice under two handles.
     */
    private final Map<IListener, IBackupListener> listeners = new ConcurrentHashMap<>();
    /**
     * Adding a wakeup never blocks the caller, and each queued item is handed to exactly one poll,
     * so several quick wakeups are seen one after another.
     */
    private final BlockingQueue<WakeupCode> selectorWakeups = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> connectorWakeups = new LinkedBlockingQueue<>();

    /**
     * Written by the life-cycle calls and read by engine threads; volatile makes each write
     * visible without locking.
     */
    private volatile IBackupIdentity self;
    private volatile IArchiveKey dataKey;
    private volatile boolean started;
    private volatile long migrationArchivePreservationEndTimestamp;

    /**
     * @param serviceConfig the live service config, whose backup sets this backup runs
     * @param restoreQueue the app's restore queue, which this controller then watches
     * @param serviceModel the app's model, whose social network holds the plans
     */
    public BackupController(ServiceConfig serviceConfig, RestoreJobQueue restoreQueue, IServiceModel serviceModel) {
        this.serviceConfig = serviceConfig;
        this.restoreQueue = restoreQueue;
        this.serviceModel = serviceModel;
        // The sets manager reads the config through this::getConfig, so it always sees the current
        // backup settings of the live service config.
        this.backupSetsManager = new BackupSetsManager(this::getConfig, new FileUtilityService());
        // From here on, every change the restore queue reports calls modelChanged, which wakes the
        // selector.
        restoreQueue.addObserver(this::modelChanged);
    }

    // ---- life cycle ----

    /**
     * Sets the backup up for an authorized user.
     *
     * @param dataKey the key archives are encrypted with, or null while it is not known
     */
    public void setUp(IBackupIdentity self, IArchiveKey dataKey) {
        this.self = self;
        // A null data key is allowed; backup then reports NO_DATA_KEY until setUp runs again with
        // a key, since nothing else sets it.
        this.dataKey = dataKey;
        // self is dereferenced here, so a null identity throws NullPointerException.
        log.info("Set up for user={} guid={} dataKey={}", self.getUserId(), self.getGuid(), dataKey != null);
    }

    /**
     * Starts watching the selected roots.
     */
    public void start() {
        // Roots are refreshed before started is set, so the watched set is current once the backup
        // reads as started; the wakeup then makes the selector look at restores already queued.
        backupSetsManager.refreshWatchPathsForNewlyExistingRoots();
        started = true;
        log.info("STARTED");
        wakeupSelector(WakeupCode.RESTORE_QUEUE_CHANGED);
    }

    public void stop() {
        // stop clears only the flag and queues no wakeup; identity, registries, requests and
        // queues all stay as they are.
        started = false;
        log.info("STOPPED");
    }

    public boolean isSetUp() {
        return self != null;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public BackupNotReadyCode getBackupNotReadyCode() {
        // Checks run in a fixed order and the first failure is reported: e.g. a started controller
        // without a data key gives NO_DATA_KEY, while one never set up gives NOT_SET_UP whatever
        // else holds. null means ready.
        if (!isSetUp()) {
            return BackupNotReadyCode.NOT_SET_UP;
        } else if (!started) {
            return BackupNotReadyCode.NOT_STARTED;
        } else if (dataKey == null) {
            return BackupNotReadyCode.NO_DATA_KEY;
        }
        return null;
    }

    @Override
    public boolean isBackupEnabled() {
        return getBackupNotReadyCode() == null;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    /** The data key, or null while it is not known. */
    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /** The backup settings of the live service config. */
    public BackupConfig getConfig() {
        // The field path is followed on each call, so a backup object replaced in the service
        // config is seen at once.
        return serviceConfig.serviceBackup.backup;
    }

    public BackupSetsManager getBackupSetsManager() {
        return backupSetsManager;
    }

    public BackupSchedule getSchedule() {
        // Each call returns a new, empty schedule object.
        return new BackupSchedule();
    }

    /**
     * Until this time (ms) the archives of the device a migration came from are kept; 0 for none.
     */
    public void setMigrationArchivePreservationEndTimestamp(long endTimestamp) {
        // Volatile, so the new end time is visible to other threads as soon as it is set.
        migrationArchivePreservationEndTimestamp = endTimestamp;
        log.info("Migration archive preservation ends at {}", endTimestamp);
    }

    // ---- clients and servers, registered by the engines ----

    public void addBackupClient(IBackupClient client) {
        backupClients.add(client);
    }

    public void removeBackupClient(IBackupClient client) {
        backupClients.remove(client);
        // Requests aimed at the removed client go with it, so a request does not outlive its
        // client's registration.
        requestedBackupTargets.values().removeIf(client::equals);
    }

    @Override
    public List<IBackupClient> getBackupClients() {
        // An immutable snapshot: callers cannot change the registry, and later registrations do
        // not show in it.
        return List.copyOf(backupClients);
    }

    @Override
    public IBackupClient getBackupClient(long targetId) {
        // A linear search for the first client with this target id, or null; if two clients share
        // a target, the one added first wins.
        return backupClients.stream().filter(c -> c.getTargetId() == targetId).findFirst().orElse(null);
    }

    public void addBackupServer(BackupId backupId, IBackupServer server) {
        // A later server for the same backup id replaces the earlier one; this class has no way to
        // remove one.
        backupServers.put(backupId, server);
    }

    @Override
    public IBackupServer getBackupServer(BackupId backupId) {
        return backupServers.get(backupId);
    }

    // ---- requested backups ----

    /**
     * Asks that the backup set goes to the target next.
     */
    public void setRequestedBackupTarget(IBackupClient target, long backupSetId) {
        requestedBackupTargets.put(backupSetId, target);
        log.info("Requested backup of backupSet={} to target={}", backupSetId, target.getTargetId());
        // The request is stored before the wakeup, so the selector that wakes already finds it.
        wakeupSelector(WakeupCode.BACKUP_REQUESTED);
    }

    /**
     * Drops the request for the set (for every set when the id is null), if it names this target.
     */
    public void clearRequestedBackupTarget(IBackupClient target, Long backupSetId) {
        if (backupSetId == null) {
            // With a null id, every set requested for this target is dropped.
            requestedBackupTargets.values().removeIf(target::equals);
        } else {
            // The two-argument remove drops the entry only while it still maps to this target;
            // e.g. set 7 requested for A and then B, clearing (A, 7) leaves B in place.
            requestedBackupTargets.remove(backupSetId, target);
        }
    }

    /** The target requested for the set, or null. */
    public IBackupClient getRequestedBackupTarget(long backupSetId) {
        return requestedBackupTargets.get(backupSetId);
    }

    // ---- restores ----

    /**
     * Queues the restore with its priority in the app's restore queue.
     */
    public void addRestore(RestoreJob restoreJob, RestorePriority priority) {
        // Adding does not wake the selector directly; only a change the queue reports through
        // modelChanged does that.
        restoreQueue.add(restoreJob, priority);
    }

    /**
     * A model the backup works from changed: a changed restore queue wakes the selector.
     */
    public void modelChanged(Model model) {
        // Identity comparison, so only the very queue given to the constructor wakes the selector
        // and every other model is ignored.
        if (model == restoreQueue) {
            wakeupSelector(WakeupCode.RESTORE_QUEUE_CHANGED);
        }
    }

    // ---- plans ----

    /**
     * The plan with the uid, as the authority's social network defines it for one of this device's sets.
     */
    public PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException {
        SocialNetworkModel social = serviceModel.getSocialNetworkModel();
        // Scans the set-to-plan map for the first set whose plan uid string equals this one. The
        // spec gets that set id and a copy of the plan's destination ids, empty when the plan has
        // none. No match throws InvalidPlanArchiveSpecException.
        for (Map.Entry<Long, String> plan : social.getBackupSetIdPlanUids().entrySet()) {
            if (plan.getValue().equals(planUid.toString())) {
                return new PlanArchiveSpec(planUid, BackupSetId.of(plan.getKey()),
                    List.copyOf(social.getPlanUidDestinationIds().getOrDefault(plan.getValue(), List.of())));
            }
        }
        throw new InvalidPlanArchiveSpecException("No plan " + planUid);
    }

    /** The plan of this device's backup set, if the authority defined one. */
    public Optional<PlanUid> getPlanUid(BackupSetId backupSetId) {
        // Looked up by the set's primitive id; a set without a plan gives an empty Optional.
        String uid = serviceModel.getSocialNetworkModel().getBackupSetIdPlanUids().get(backupSetId.asPrimitive());
        return uid == null ? Optional.empty() : Optional.of(PlanUid.of(uid));
    }

    // ---- listeners ----

    public IListener addBackupListener(IBackupListener listener) {
        // A fresh anonymous object per call serves as the handle; it keeps identity equality, so
        // it matches only itself and every registration is distinct.
        IListener registration = new IListener() {
            @Override
            public String toString() {
                return "IListener[" + listener + "]";
            }
        };
        listeners.put(registration, listener);
        return registration;
    }

    public void removeBackupListener(IListener registration) {
        listeners.remove(registration);
    }

    /**
     * Hands the event to every backup listener; a listener that fails does not stop the others.
     */
    public void sendEvent(IBackupEvent event) {
        // The concurrent map's iteration is weakly consistent, so a listener added or removed
        // during dispatch may or may not get this event.
        for (IBackupListener listener : listeners.values()) {
            try {
                listener.handleEvent(event);
            } catch (RuntimeException e) {
                log.warn("Backup listener failed. listener={} event={}", listener, event, e);
            }
        }
    }

    // ---- waking the engines ----

    /**
     * Wakes the selector, which picks the next backup or restore work.
     */
    public void wakeupSelector(WakeupCode code) {
        selectorWakeups.add(code);
    }

    /**
     * The selector waits here for the next reason to look for work, at most the timeout in ms.
     *
     * @return the reason, or null when none came
     */
    public WakeupCode awaitSelectorWakeup(long timeoutMs) throws InterruptedException {
        // Returns at once when a code is already queued; a timeout of 0 or less only checks and
        // does not wait.
        return selectorWakeups.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Wakes the connector, which connects to the backup targets.
     *
     * @param now whether to connect now instead of at the next retry time
     */
    public void wakeupConnector(boolean now) {
        // Each call queues one value, so two calls give the connector two wakeups.
        connectorWakeups.add(now);
    }

    /**
     * The connector waits here for the next wakeup, at most the timeout in ms.
     *
     * @return whether to connect now, or null when no wakeup came
     */
    public Boolean awaitConnectorWakeup(long timeoutMs) throws InterruptedException {
        return connectorWakeups.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Has the selector check again whether the user is idle, which sets the throttle rate.
     */
    public void idleCheck() {
        // Uses the selector's queue with its own code, so an idle check is taken in turn with the
        // other wakeups.
        wakeupSelector(WakeupCode.IDLE_CHECK);
    }

    @Override
    public void log(Logger log) {
        // Logs only the guid of self and only whether a data key exists, never the key itself.
        log.info("self={} enabled={} notReady={} dataKey={}", self == null ? null : self.getGuid(), isBackupEnabled(),
            getBackupNotReadyCode(), dataKey != null);
        log.info("backupClients={}", backupClients.stream().map(c -> c.getTargetId() + "(" + c.getArchiveType() + ")").toList());
        log.info("requestedBackupTargets={}", requestedBackupTargets.entrySet().stream()
            .map(e -> e.getKey() + "->" + e.getValue().getTargetId()).toList());
        log.info("migrationArchivePreservationEndTimestamp={}", migrationArchivePreservationEndTimestamp);
        log.info("----- restore queue -----");
        restoreQueue.log(log);
    }

    @Override
    public String toString() {
        // The restore count comes from the queue's list, which is built at the time of the call.
        return "BackupController[self=" + (self == null ? null : self.getGuid()) + ", started=" + started
            + ", clients=" + backupClients.size() + ", restores=" + restoreQueue.list().size() + "]";
    }
}
