/*
 * On start, unless the device is already authorized, the service raises the deploying flag and
 * runs the user script once on a single daemon thread; the flag drops when that run ends, whatever
 * its outcome. The three per-OS script texts come from the deployment properties and all go to
 * UserScriptExecutor. When it returns results, apply writes the detected home to universal
 * storage, puts the username into the model's own user and any org registration key into the
 * config, saves the model and config, and then triggers automatic registration if the authorizer
 * allows it. Script and apply failures are logged and swallowed, so the service keeps running.
 */
package com.renrilin.service.deployment;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.lorbetec.service.userhome.UserHomeService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the deployment's user detection script for this OS (the deployment properties {@value #MAC_USER_SCRIPT},
 * {@value #WINDOWS_USER_SCRIPT} and {@value #LINUX_USER_SCRIPT}) once the universal tier starts, on a thread of its
 * own, while the device is not authorized yet, and hands on what it detected: the user home into the UDB for
 * {@link UserHomeService}, the username into the model's user and the org registration key into the config's
 * authority location, which is what an automatic registration reads; then it makes the automatic registration
 * attempt that these values allow. Logins wait while it runs.
 */
public class DeploymentService extends AbstractIdleService implements IUniversalService {
    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class, "DEPLOY:: ");

    /** The deployment properties that hold the user detection script of each OS, as the script's text. */
    static final String MAC_USER_SCRIPT = "userScript.mac";
    static final String WINDOWS_USER_SCRIPT = "userScript.windows";
    static final String LINUX_USER_SCRIPT = "userScript.linux";

    private final DeploymentPropertiesFile deploymentProperties;
    private final UserScriptExecutor userScriptExecutor;
    private final UniversalStorageService universalStorage;
    private final IServiceConfig serviceConfig;
    private final IServiceModel model;

    /**
     * The flag is volatile because it is written on the deployment thread and read by isDeploying
     * callers on other threads. It starts false, so an already authorized device never reports
     * deploying.
     */
    private volatile boolean deploying;
    /**
     * The executor is set only when startUp gets past the authorized check and stays null
     * otherwise, which is what shutDown tests.
     */
    private ExecutorService executor;

    @Inject
    public DeploymentService(DeploymentPropertiesFile deploymentProperties, UserScriptExecutor userScriptExecutor,
                             UniversalStorageService universalStorage, IServiceConfig serviceConfig, IServiceModel model) {
        this.deploymentProperties = deploymentProperties;
        this.userScriptExecutor = userScriptExecutor;
        this.universalStorage = universalStorage;
        this.serviceConfig = serviceConfig;
        this.model = model;
    }

    /** True from the start of the service until the user script has run and its results are handed on. */
    public boolean isDeploying() {
        return deploying;
    }

    @Override
    protected void startUp() {
        // Authorization is checked once, at start, so a device that becomes authorized later does
        // not start a deployment.
        if (model.isAuthorized()) {
            log.info("Already authorized, nothing to deploy");
            return;
        }
        // The flag is set before the task is queued, so a caller checking isDeploying right after
        // start cannot see false before the script has run.
        deploying = true;
        executor = Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "Deployment");
            // A daemon thread, so a script that is still running does not keep the JVM alive at
            // exit.
            thread.setDaemon(true);
            return thread;
        });
        // startUp returns at once and the script runs later on the Deployment thread, so the
        // service counts as running before anything has been detected.
        executor.execute(this::deploy);
    }

    @Override
    protected void shutDown() {
        if (executor != null) {
            // shutdownNow interrupts a deploy that is still running; since deploy is the only
            // task, no queued work is discarded.
            executor.shutdownNow();
        }
    }

    private void deploy() {
        try {
            // A property that is absent is passed as null. When the executor returns an empty
            // result, nothing is applied, but the flag is still cleared.
            userScriptExecutor.execute(deploymentProperties.getProperty(MAC_USER_SCRIPT).orElse(null),
                    deploymentProperties.getProperty(WINDOWS_USER_SCRIPT).orElse(null),
                    deploymentProperties.getProperty(LINUX_USER_SCRIPT).orElse(null))
                .ifPresent(this::apply);
        } catch (ScriptExecutionException e) {
            // The script error's code and message are logged together with the exception, so a
            // failed detection can be traced.
            log.warn("User script failed, nothing detected; error={}, {}", e.getError(), e.getMessage(), e);
        } catch (RuntimeException e) {
            // This also covers failures inside apply, such as storage, model or config errors,
            // which are logged here instead of reaching the thread's uncaught-exception handler.
            log.warn("Unable to run the user script", e);
        } finally {
            // The finally block clears the flag on every path, so logins waiting on isDeploying
            // are released even after a failure.
            deploying = false;
        }
    }

    private void apply(UserScriptExecutionResults results) {
        // The home path is stored as text under UserHomeService's key, and a null home leaves any
        // stored value unchanged.
        if (results.getUserHomeDir() != null) {
            universalStorage.setPropertyString(UserHomeService.DEPLOYMENT_DETECTED_USER_HOME_KEY, results.getUserHomeDir().toString());
        }

        final SocialNetworkModel social = model.getSocialNetworkModel();
        final User me = social.getMyUser();
        // The model's own user is replaced by a copy with the detected username and the same id
        // and names, keeping the social network date and passing empty lists and maps. A null
        // detected username is written into the copy as it is.
        social.update(me.getUserId(), social.getSocialNetworkDate(),
                List.of(new User(me.getUserId(), results.getUsername(), me.getFirstName(), me.getLastName())),
                List.of(), Map.of(), Map.of(), Map.of(), false);
        // The model is saved so the new username persists before any registration reads it.
        model.save();

        // The config is changed and saved only when a registration key was detected.
        if (results.getOrgRegKey() != null) {
            final ServiceConfig config = serviceConfig.getConfig();
            AuthorityLocation authority = config.servicePeer.authority.getValue();
            // A config with no authority location gets a new one, so the key has an object to be
            // stored on.
            if (authority == null) {
                authority = new AuthorityLocation();
                config.servicePeer.authority.setValue(authority);
            }
            authority.setRegistrationKey(results.getOrgRegKey());
            // The config is saved after the key is set and before registration, which reads it.
            serviceConfig.saveConfig();
        }
        log.info("Deployed {}", results);
        // Auto-registration runs only after storage, model and config are written, so it reads the
        // detected values. It runs on the deployment thread while deploying is still true, so
        // waiting logins keep waiting until it returns.
        if (Authorizer.isAutoRegister()) {
            Authorizer.autoRegister();
        }
    }
}
