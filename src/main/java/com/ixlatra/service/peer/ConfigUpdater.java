/*
 * Keeps the local service configuration in step with a remote authority peer that is reached
 * through the application's peer layer. Outgoing syncs run as SendConfigUpdate jobs on the shared
 * executor, and send, sendAndBlock and schedule each decide whether to submit a job now, defer it
 * through sendRequested, or delay it with a scheduled task. inProgressLock lets only one holder
 * sync or wait at a time. pendingFuture records the submitted job, and requestComplete wakes
 * sendAndBlock callers when the job finishes. Configs arriving from the authority are applied and
 * persisted by separate runnable jobs, and config changes are logged through a short-timeout lock.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceConfigChangeLogger;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.lorbetec.service.userhome.UserHomeService;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

public class ConfigUpdater {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpdater.class, "ConfigUpdater:: ");
    /**
     * Delay in milliseconds used by schedule() with no argument; it is passed to the executor with
     * TimeUnit.MILLISECONDS.
     */
    private static final long DEFAULT_JOB_DELAY = 5000;
    /**
     * Number of extra sync attempts one SendConfigUpdate job makes after the authority reports a
     * conflicting config.
     */
    private static final long MAX_CONFLICT_REATTEMPTS = 5;
    /**
     * How long callProtectedViaLock waits for lockThis before it skips its work and logs a
     * warning.
     */
    private static final long LOCK_TIMEOUT_IN_MILLIS = 500;

    private final CPService app;
    private final ScheduledExecutorService executor;
    // signals that the config has changed since the last config job began processing, thus we'll need to submit a new job
    private final AtomicBoolean sendRequested;
    /**
     * Non-null while a SendConfigUpdate job is queued or running. send and sendAndBlock set it
     * while holding inProgressLock, and the job's finally block clears it under the same lock.
     */
    private volatile Future<Result> pendingFuture;
    /**
     * Set and cancelled under lockThis through callProtectedViaLock; the scheduled task itself
     * resets it to null when it fires.
     */
    private volatile Future<Void> scheduledFuture;
    /**
     * A running job holds this for its whole sync, and sendAndBlock holds it while waiting,
     * releasing it only inside await on requestComplete.
     */
    private final ReentrantLock inProgressLock;
    private final Condition requestComplete;
    /**
     * One-shot flag: syncConfigWithAuthority reads and clears it with getAndSet(false) when it
     * builds the next store message, even if that message then fails.
     */
    private final AtomicBoolean overridePathSetLock = new AtomicBoolean(false);
    /**
     * Gate checked by every public entry point and again by isAuthorityAvailable; disabling does
     * not stop a job already past its start check.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Serializes access to changeLogger and scheduledFuture; it is reentrant, so nested protected
     * calls on the same thread get it at once.
     */
    private final ReentrantLock lockThis = new ReentrantLock();

    /**
     * Must be set before any job reaches updateConfig or syncConfigWithAuthority, which
     * dereference it directly; logConfigChanges tolerates null.
     */
    private IServiceConfig configProvider;

    /**
     * Created lazily on the first successful logConfigChanges call, then reused to report only
     * deltas; it is touched only inside callProtectedViaLock.
     */
    @GuardedBy("this")
    private ServiceConfigChangeLogger changeLogger;


    /**
     * Immutable outcome of a sync attempt: one status plus a set of error enums that is empty
     * unless the status is Fail.
     */
    public static class Result {
        private enum Status { Success, Timeout, Disconnect, Fail }

        private final Status status;
        private final Set<Enum<?>> errors;

        /**
         * A null error set is replaced by an empty set, so getErrors never returns null for
         * results built here.
         */
        private Result(final Status status, final Set<Enum<?>> errors) {
            this.status = status;
            if (errors == null) {
                this.errors = Collections.<Enum<?>>emptySet();
            } else {
                this.errors = errors;
            }
        }

        public static Result success() {
            return new Result(Status.Success, null);
        }

        public static Result timeout() {
            return new Result(Status.Timeout, null);
        }

        public static Result disconnect() {
            return new Result(Status.Disconnect, null);
        }

        /**
         * Wraps a single error in a new one-element set.
         */
        public static Result fail(final Enum<?> error) {
            final Set<Enum<?>> errors = new HashSet<>();
            errors.add(error);
            return new Result(Status.Fail, errors);
        }

        /**
         * Keeps the given set as the error set; a null argument yields an empty set through the
         * constructor.
         */
        public static Result fail(final Set<Enum<?>> errors) {
            return new Result(Status.Fail, errors);
        }

        public boolean isSuccess() {
            return Status.Success.equals(status);
        }

        public boolean isTimeout() {
            return Status.Timeout.equals(status);
        }

        public boolean isDisconnect() {
            return Status.Disconnect.equals(status);
        }

        public boolean isFail() {
            return Status.Fail.equals(status);
        }

        public Set<Enum<?>> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "Result [status=" + status + ", errors=" + errors + "]";
        }
    }

    /**
     * requestComplete is bound to inProgressLock, so awaiting or signalling it requires holding
     * that lock.
     */
    public ConfigUpdater(final CPService app, final ScheduledExecutorService executor) {
        this.app = app;
        this.executor = executor;
        sendRequested = new AtomicBoolean(false);
        inProgressLock = new ReentrantLock();
        requestComplete = inProgressLock.newCondition();
    }

    public void setConfigProvider(final IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    /**
     * Either creates a new ServiceConfigChangeLogger that reports the current config, or uses the existing
     * one to report the delta since the last call.
     *
     * Access is marshaled via callProtectedViaLock(), which only waits a short time for the lock and skips
     * the logging if it can't be acquired.
     */
    private void logConfigChanges(final String event) {
        callProtectedViaLock("logConfigChanges()", () -> {
            if (configProvider != null) {
                final ServiceConfig config = configProvider.getConfig();
                if (config != null) {
                    if (changeLogger == null) {
                        changeLogger = new ServiceConfigChangeLogger(config, "client");
                        changeLogger.reportCurrent(event);
                    } else {
                        changeLogger.reportDeltaAndUpdate(config, event);
                    }
                }
            }
        });
    }

    /**
     * Runs the task only if lockThis is obtained within LOCK_TIMEOUT_IN_MILLIS. Otherwise the work
     * is skipped, not queued. Because the lock is reentrant, send() can hold it and still call
     * logConfigChanges and cancelPendingScheduledRequest, which take it again at once. Exceptions
     * from the runnable propagate after the unlock.
     */
    private void callProtectedViaLock(final String idForLogging, final Runnable runnable) {
        try {
            if (lockThis.tryLock(LOCK_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)) {
                try {
                    runnable.run();
                } finally {
                    lockThis.unlock();
                }
            } else {
                log.warn("SKIP calling {}, unable to retrieve lock within {}ms.", idForLogging, LOCK_TIMEOUT_IN_MILLIS);
            }
        } catch (final InterruptedException e) {
            log.warn("SKIP calling {}, interrupted.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ensures the path set lock is overwritten on the next sync.
     */
    public void overridePathSetLockOnNextSend() {
        overridePathSetLock.set(true);
    }

    /**
     * Tries to acquire the inProgressLock to submit a request if there isn't currently
     * one in progress.
     * </p>
     * If the inProgressLock could not be acquired, it means that we must be inside the
     * retrieval of config responses from the server.  We do not want to wake up this lock
     * at that point, because we don't know when we'll go to sleep as we may be retrieving multiple
     * configs.  Instead, we'll tell the config response thread to launch another request upon
     * completing this previous request.
     * </p>
     * If there wasn't a pending future,it doesn't mean we don't need to do anything.
     * We may have just completed a request chain that retrived config X, but the
     * data model may now have config X+1.
     */
    public void send() {
        if (!enabled.get()) {
            log.debug("SKIP send(), disabled.");
            return;
        }

        // Checked before any locking, so a disconnected or unauthorized service returns without
        // touching the job state.
        final Result authorityAvailableResult = isAuthorityAvailable(true);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP send(), authority not available; result={}", authorityAvailableResult);
            return;
        }

        callProtectedViaLock("send()", () -> {
            log.info("send()");
            logConfigChanges("pre-send");

            // An immediate send makes any delayed send redundant, so the scheduled one is
            // cancelled first.
            cancelPendingScheduledRequest();

            // Does not wait. Failure means a running job holds inProgressLock (on another thread, or on
            // this one when the job itself asks to send), so the request is deferred through
            // sendRequested and resubmitted when that job finishes.
            final boolean acquired = !inProgressLock.isHeldByCurrentThread() && inProgressLock.tryLock();
            try {
                if (acquired) {
                    // This submission or the job already queued covers the request, so any
                    // deferred request is dropped.
                    sendRequested.set(false);
                    // A queued job reads the config only when it runs syncConfigWithAuthority, so
                    // it will pick up the current state without a second submission.
                    if (pendingFuture==null) {
                        log.debug("send(): Submitting new SendConfigUpdate job");
                        pendingFuture = executor.submit(new SendConfigUpdate(true));
                    } else {
                        log.debug("send(): SendConfigUpdate job already submitted");
                    }
                } else {
                    // submit a new conflict resolution SendConfigUpdate soon
                    log.debug("send(): Requesting new SendConfigUpdate job");
                    sendRequested.set(true);
                }
            } finally {
                if (acquired) {
                    inProgressLock.unlock();
                }
            }
        });
    }

    /**
     * Send and wait for the result for the given timeout
     *
     * @param waitTimeoutMs
     *            time in milliseconds to wait for the result
     * @return the result of sending, success or failure
     */
    public Result sendAndBlock(final long waitTimeoutMs) {
        return sendAndBlock(waitTimeoutMs, true);
    }

    /**
     * Package-private variant. With requireAuthorized false, both the pre-check and the submitted
     * job skip the model authorization test. If a job is already pending, this call waits on that
     * job, whatever its requireAuthorized setting.
     */
    Result sendAndBlock(final long waitTimeoutMs, final boolean requireAuthorized) {
        if (!enabled.get()) {
            log.debug("SKIP sendAndBlock(), disabled.");
            return Result.fail(CPErrors.Global.SYSTEM);
        }

        final Result authorityAvailableResult = isAuthorityAvailable(requireAuthorized);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP send(), authority not available; result={}", authorityAvailableResult);
            return authorityAvailableResult;
        }

        log.info("sendAndBlock({})", Formatter.getDurationString(waitTimeoutMs));
        logConfigChanges("pre-sendAndBlock");

        // Measures time spent acquiring inProgressLock so the later wait uses only what is left of
        // the budget.
        final Stopwatch sp = new Stopwatch();

        cancelPendingScheduledRequest();

        boolean acquired = false;
        try {
            // Can wait the whole timeout when a running job or another sendAndBlock caller holds
            // the lock. While this thread holds it, a newly submitted job blocks at its own lock()
            // until await releases the lock.
            acquired = inProgressLock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS);
            if (acquired) {
                if (pendingFuture==null) {
                    log.debug("sendAndBlock(): Submitting new SendConfigUpdate job");
                    pendingFuture = executor.submit(new SendConfigUpdate(requireAuthorized));
                } else {
                    log.debug("sendAndBlock(): SendConfigUpdate job already submitted");
                }

                // Remember the future this thread is waiting on
                myInProgressFuture.set(pendingFuture);

                // Example: with waitTimeoutMs 3000 and 1000 ms spent getting the lock,
                // waitForResult gets 2000 ms.
                return waitForResult(waitTimeoutMs - sp.getElapsed());
            } else {
                log.info("Timed out ({}) waiting for previous SendConfigUpdate job to complete", sp.getElapsed());
                return Result.timeout();
            }
        } catch (final InterruptedException e) {
            log.info("Thread interrupted waiting for SendConfigUpdate job to complete");

            return Result.timeout();
        } catch (final Exception e) {
            log.error("An exception occurred while sending a config update to the authority.", e);

            return Result.fail(CPErrors.Global.SYSTEM);
        } finally {
            // Releasing the lock does not cancel the job; after a timeout result it keeps running
            // and still clears pendingFuture when done.
            if (acquired) {
                inProgressLock.unlock();

                // Clear thread local reference
                myInProgressFuture.set(null);
            }
        }
    }

    /**
     * Schedules a send() after the default delay, unless a send is already pending or scheduled.
     */
    public void schedule() {
        schedule(DEFAULT_JOB_DELAY);
    }

    /**
     * maxDelay is in milliseconds. If a scheduled send already exists, the new request is skipped
     * rather than rescheduled, so the earlier delay wins.
     */
    public void schedule(final long maxDelay) {
        if (!enabled.get()) {
            log.debug("SKIP schedule(), disabled.");
            return;
        }

        final Result authorityAvailableResult = isAuthorityAvailable(true);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP schedule(), authority not available; result={}", authorityAvailableResult);
            return;
        }

        log.info("schedule({})", Formatter.getDurationString(maxDelay));

        // Returns early only when the lock was free and a job is already queued. If the lock is
        // held, for example by a running job, it falls through and schedules a delayed send after
        // that job.
        final boolean acquired = inProgressLock.tryLock();
        try {
            if (acquired && pendingFuture != null) {
                // send update is currently running
                log.debug("ConfigUpdate requested, but one already scheduled, ignoring");
                return;
            }
        } finally {
            if (acquired) {
                inProgressLock.unlock();
            }
        }

        callProtectedViaLock("schedule()", () -> {
            if (scheduledFuture == null) {
                log.info("Scheduling config update to authority.");
                // The task clears scheduledFuture before calling send, so send finds nothing to
                // cancel and a later schedule() can create a new task.
                scheduledFuture = executor.schedule(() -> {
                    log.info("Sending config update to authority.");
                    scheduledFuture = null;
                    send();
                    return null;
                }, maxDelay, TimeUnit.MILLISECONDS);
            } else {
                log.info("SKIP sending config update to authority, already in progress.");
            }
        });
    }

    private void cancelPendingScheduledRequest() {
        callProtectedViaLock("cancelPendingScheduledRequest()", () -> {
            // cancel(false) does not interrupt a task that has started; it then returns false and
            // the field is left for the task to clear itself.
            if (scheduledFuture != null && scheduledFuture.cancel(false) ) {
                log.debug("Cancelled pending scheduled send request");
                scheduledFuture = null;
            }
        });
    }

    /**
     * Checks in order enabled, peer layer present, authority peer connected, then authorization if
     * required, and returns the first failure. Any exception along the way becomes a SYSTEM
     * failure.
     */
    private Result isAuthorityAvailable(final boolean requireAuthorized) {
        try {
            if (!enabled.get()) {
                log.debug("Unable to send config to CPC, disabled.");
                return Result.fail(CPErrors.Global.SYSTEM);
            }

            if (app.getPeer()==null) {
                log.debug("Unable to send config to CPC, peer layer not yet setup.");

                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }

            final RemotePeer cpcPeer = app.getPeer().getCPC();
            if (cpcPeer==null || !cpcPeer.isConnected()) {
                log.debug("Unable to send config to CPC, not connected to CPC.");

                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }

            if (requireAuthorized && !app.getModel().isAuthorized()) {
                log.debug("Unable to send config to CPC, not authorized.");

                return Result.fail(CPErrors.Global.NOT_AUTHORIZED);
            }
        } catch (final Exception e) {
            log.warn("Unable to send config to CPC, system error.", e);
            return Result.fail(CPErrors.Global.SYSTEM);
        }

        return Result.success();
    }

    /**
     * Always passes conflicting as false. With adopting true, updateConfig afterwards pushes the
     * config back to the authority.
     */
    Future<?> applyConfigFromAuthority(final String configXml, final Long configDateMs, final boolean adopting, final String caller) {
        log.info("applyConfigFromAuthority -- configDate={}, conflicting={}, {}", configDateMs, false, caller);
        logConfigChanges("pre-applyConfigFromAuthority");

        return executor.submit(new UpdateConfigFromXml(configXml, configDateMs, false, adopting, caller));
    }

    Future<?> applyConfigFromAuthority(final String configXml, final Long configDateMs, final String caller) {
        return applyConfigFromAuthority(configXml, configDateMs, false, caller);
    }

    /**
     * Applies the authority's default config asynchronously; the returned future completes even if
     * applying fails, because the job logs and swallows errors.
     */
    Future<?> applyDefaultConfigFromAuthority(final String defaultConfigXml) {
        log.info("applyDefaultConfigFromAuthority -- {}", "AUTH_APPLY_DEFAULT_CPC_CONFIG");
        logConfigChanges("pre-applyDefaultConfigFromAuthority");

        return executor.submit(new ApplyDefaultConfigFromXml(defaultConfigXml, "AUTH_APPLY_DEFAULT_CPC_CONFIG"));
    }

    /**
     * With XML present, merges it into the local config. With null XML, only configDateMs is
     * stored. Both branches persist the config and notify the UI. It can run on a SendConfigUpdate
     * thread or on an apply job thread.
     */
    private void updateConfig(final String configXml, final Long configDateMs, final boolean conflicting, final boolean adopting, final String caller) {
        boolean updateXml = false;
        boolean updateDate = false;
        boolean pathVariablesReplaced = false;

        final ServiceConfig config = configProvider.getConfig();

        if (configXml != null) {
            // Name for the default backup set, taken from localized text with this computer's name
            // as its argument.
            final String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            final ConfigProperties props = new ConfigProperties.Builder().buildAuthorityUpdate();

            // The user home is resolved before applying, since applied backup paths may depend on
            // it.
            ensureUserHomeResolved();

            config.applyConfig(configXml, defaultBackupSetName, adopting, props);
            logConfigChanges("updateConfig/" + caller);

            // Read after applyConfig, which may have replaced path variables while merging.
            pathVariablesReplaced = config.serviceBackup.backup.backupSets.isPathVariablesReplaced();

            updateXml = true;
        } else {
            config.configDateMs.setValue(configDateMs);
            updateDate = true;
        }

        configProvider.persist();

        // Called from inside a SendConfigUpdate job, send() sees inProgressLock held by this
        // thread and only sets sendRequested, so the push happens after the job ends. Called from
        // an apply job, it may submit directly.
        if (pathVariablesReplaced || adopting) {
            log.info("Sending config back to server, path variables replaced, adopting={}", adopting);
            overridePathSetLock.set(true);
            send();
        }

        log.info("FINISH Received config from server (configDateMs={}, updateXml={}, pathVariablesReplaced={}, updateDate={}, conflicting={}, caller={}).",
            configDateMs, updateXml, pathVariablesReplaced, updateDate, conflicting, caller);

        app.getUI().sendConfigResponse(null);
    }

    private void ensureUserHomeResolved() {
        DependencyInjectionBridge.getDependency(UserHomeService.class).ensureResolved();
    }

    /**
     * Separated so tests can substitute a requester instead of talking to a real peer.
     */
    @VisibleForTesting
    protected BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> getBlockingRequester(final RemotePeer cpcPeer,
        final CPCStoreConfigMessage request) {

        return new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(cpcPeer, request, MessageHandlingTelemeter.noOpTelemeter());
    }

    /**
     * conflictResolutionAttempts lives in each instance, so every submitted job starts with a
     * fresh conflict budget.
     */
    private class SendConfigUpdate implements Callable<Result> {
        private int conflictResolutionAttempts = 0;
        private final boolean requireAuthorized;

        private SendConfigUpdate(final boolean requireAuthorized) {
            this.requireAuthorized = requireAuthorized;
        }

        @Override
        public Result call() throws Exception {
            log.info("START SendConfigUpdate");

            try {
                // Conditions may have changed between submission and execution, so availability is
                // checked again here.
                final Result result = isAuthorityAvailable(requireAuthorized);
                if (!result.isSuccess()) {
                    return result;
                }

                // Lock so only one thread can do this at a time
                inProgressLock.lock();

                return syncConfigWithAuthority();
            } catch (final Throwable t) {
                log.error("Problem during authority validation", t);
                throw t;
            } finally {
                // An early return before the lock above is taken, or an exception thrown before it, leaves the
                // lock unheld. It must be taken here because signalAll and unlock both require the
                // current thread to own it.
                if (!inProgressLock.isHeldByCurrentThread()) {
                    inProgressLock.lock();
                }
                pendingFuture = null;
                log.info("COMPLETE SendConfigUpdate");
                requestComplete.signalAll();
                inProgressLock.unlock();

                // Checked after unlocking so the nested send() can acquire inProgressLock. If that
                // send() skips because the updater is disabled or the authority is unavailable,
                // sendRequested stays set until a later send() clears it.
                if (sendRequested.get()) {
                    log.info("Another send request was queued, submitting");
                    send();
                }
            }
        }

        /**
         * Sends the full local config with its date and returns a Result. On a conflict it applies
         * the authority's config, bumps the date and calls itself again, all while the calling job
         * holds inProgressLock.
         */
        private Result syncConfigWithAuthority() throws Exception {
            final RemotePeer cpcPeer = app.getPeer().getCPC();
            if (cpcPeer==null || !cpcPeer.isConnected()) {
                log.warn("ConfigUpdate not sent, not connected to CPC.");

                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }

            final ServiceConfig config = configProvider.getConfig();
            log.info("Connected and sending config (configDateMs={}).", config.configDateMs.getValue());
            logConfigChanges("syncConfigWithAuthority");

            final Long configDateMs = config.configDateMs.getValue();

            // A null or zero date means no config has been negotiated with the authority yet, so
            // nothing is sent.
            if (configDateMs==null || configDateMs==0l) {
                log.info("Unable to sync config with authority, no config date. We likely haven't initially negotiated config with server.");
                return Result.fail(CPErrors.Config.INVALID_CONFIG);
            }

            // our user home changed since the last time we synced -- "override" the lock on the path set
            // so we can update our paths to consume the new user home value.
            final boolean containsUserHomeUpdates = config.serviceBackup.backup.backupSets.shouldOverrideLockForChangedUserHome();
            if(containsUserHomeUpdates) {
                log.info("Sending config with updated user home paths to authority.");
            }

            final boolean forceUpdatePathSet = overridePathSetLock.getAndSet(false);
            final CPCStoreConfigMessage message =
                new CPCStoreConfigMessage(config.configDateMs.getValue(), config.toXmlString(), containsUserHomeUpdates || forceUpdatePathSet);
            final BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> req = getBlockingRequester(cpcPeer, message);

            final CPCConfigResponseMessage response = req.sendAndBlock();
            if (response==null) {
                // A null response means no reply arrived. The requester's DISCONNECT result maps
                // to disconnect, and any other result maps to timeout.
                final boolean disconnect = req.getResult()==BlockingRequester.Result.DISCONNECT;
                final Result result = disconnect ? Result.disconnect() : Result.timeout();
                log.info("Failed sending CPCStoreConfigMessage, result={}, requester.getResult={}", result, req.getResult());

                return result;
            }

            // A conflict response still carries the authority's config, which is applied and
            // persisted before any retry.
            final boolean conflicting = response.contains(CPErrors.Config.CONFLICTING_CONFIG);
            if (response.isSuccess() || conflicting) {
                updateConfig(response.getConfigXml(), response.getConfigDate(), conflicting, false, "syncConfigWithAuthority");

                // Example: the first four conflicts raise the attempts from 0 to 4 and retry. The
                // fifth raises them to 5 and retries once more. A sixth conflict fails, so at most
                // six store messages are sent per job.
                if (conflicting && conflictResolutionAttempts < MAX_CONFLICT_REATTEMPTS) {
                    conflictResolutionAttempts++;
                    log.info("Server returned a conflicting config (configDateMs={}), making resolution attempt {}.",
                             config.configDateMs.getValue(),
                             conflictResolutionAttempts);

                    // The date is moved forward past the value just applied so the retried store
                    // is not sent with the same date that conflicted.
                    config.incrementConfigDate(1);

                    return syncConfigWithAuthority();
                } else if (conflicting) {
                    return Result.fail(CPErrors.Config.CONFLICTING_CONFIG);
                }

                return Result.success();
            }

            // Any other unsuccessful response returns the response's own error set.
            return Result.fail(response.errorSet());
        }
    }

    /**
     * Applies an authority config on the executor. Errors are logged and swallowed, so the future
     * returned by applyConfigFromAuthority completes normally either way.
     */
    private class UpdateConfigFromXml implements Runnable {
        private final String configXml;
        private final Long configDateMs;
        private final boolean conflicting;
        private final String caller;
        private final boolean adopting;

        private UpdateConfigFromXml(final String configXml, final Long configDateMs,
            final boolean conflicting, final boolean adopting, final String caller) {
            this.configXml = configXml;
            this.configDateMs = configDateMs;
            this.conflicting = conflicting;
            this.adopting = adopting;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START UpdateConfigFromXml");
            try {
                updateConfig(configXml, configDateMs, conflicting, adopting, caller);
            } catch (final Throwable e) {
                log.error("Unable to update config, {}", e.getMessage(), e);
            }
            log.info("COMPLETE UpdateConfigFromXml");
        }
    }

    /**
     * Applies the authority's default config, persists it, logs the change and then notifies the
     * UI. Failures are logged and not rethrown.
     */
    private class ApplyDefaultConfigFromXml implements Runnable {
        private final String configXml;
        private final String caller;

        private ApplyDefaultConfigFromXml(final String configXml, final String caller) {
            this.configXml = configXml;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START ApplyDefaultConfigFromXml", caller);
            try {
                final String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());

                ensureUserHomeResolved();

                configProvider.getConfig().applyDefaultConfig(configXml, defaultBackupSetName);
                configProvider.persist();

                logConfigChanges("applyDefaultConfigFromXml/" + caller);
                app.getUI().sendConfigResponse(null);
            } catch (final Throwable e) {
                log.error("Unable to apply config", caller, e.getMessage(), e);
            }
            log.info("COMPLETE ApplyDefaultConfigFromXml", caller);
        }
    }

    /**
     * Per-thread record of the future a sendAndBlock caller waits on; it is set while
     * inProgressLock is held and cleared in the same finally block that releases it.
     */
    private static final ThreadLocal<Future<Result>> myInProgressFuture = new ThreadLocal<Future<Result>>();

    /**
     * Waits on the requestComplete condition until this thread's in-progress future is done or the wait time
     * runs out. Returns a timeout result if no completed result is available.
     */
    private Result waitForResult(final long waitTime) throws InterruptedException, ExecutionException {
        final Stopwatch sp = new Stopwatch();
        boolean complete = false;
        long remainingWait = waitTime;

        while (remainingWait > 0 && !myInProgressFuture.get().isDone()) {
            log.trace("Waiting for result, remainingWait={}", remainingWait);
            // Returns true when signalled and false when the remaining time runs out; the lock is
            // held again on return either way.
            complete = requestComplete.await(remainingWait, TimeUnit.MILLISECONDS);
            if (complete && !myInProgressFuture.get().isDone()) {
                // resolve race condition - e.g. completing job has not signaled all by the time we re-acquire inProgressLock.
                final long waitForDone = Math.min(remainingWait, 50);
                try {
                    myInProgressFuture.get().get(waitForDone, TimeUnit.MILLISECONDS);
                    log.debug("Race condition detected and resolved");
                } catch (final TimeoutException te) {
                    // spurious wakeup
                    log.debug("Spurious wakeup detected, waiting again on condition");
                }
            } // else - true timeout or we have our result
            // Recomputed from the total elapsed time, not reduced per step, so time spent in the
            // race handling is counted as well.
            remainingWait = waitTime - sp.getElapsed();
        }

        // The job's result is returned only when the last await was signalled and the future is
        // done; otherwise a timeout result is returned. Future.get rethrows a job exception as
        // ExecutionException.
        if (complete && myInProgressFuture.get().isDone()) {
            return myInProgressFuture.get().get();
        } else {
            return Result.timeout();
        }
    }

    /**
     * Re-enables the entry points; it does not replay requests that were skipped while disabled.
     */
    public void enable() {
        enabled.set(true);
    }

    public void disable() {
        enabled.set(false);
    }
}
