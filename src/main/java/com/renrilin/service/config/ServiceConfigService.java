/*
 * Owns the single in-memory ServiceConfig and its persistence in the universal storage service
 * under one property key. The config is built lazily on the first getConfig call. A fresh object
 * from ServiceConfigSupplier is filled from the required default XML file, then from an optional
 * custom file named by the "config" service argument, then from the stored XML, each later source
 * overriding the earlier. init then fills defaults, fixes paths and reports whether anything
 * changed, so the result can be saved. Each save bumps the config date, writes the XML back, posts
 * a save event and leaves sending to ConfigUpdater. Startup registers the service with storage and
 * with the updater; shutdown persists; deauthorize wipes the stored XML, reloads and restores a
 * few kept values.
 */
package com.renrilin.service.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.ClientNetwork;
import com.renrilin.os.ServerCommonFolders;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class ServiceConfigService extends AbstractIdleService implements IServiceConfig
{
    private static final Logger log = LoggerFactory.getLogger(ServiceConfigService.class, "SC:: ");

    /**
     * Storage property name: reloadAndInitialize reads the config XML under it, persist writes it
     * and deauthorize removes it.
     */
    private static final String KEY = "SERVICE_CONFIG";
    private final ServiceConfigSupplier supplier;
    private final ConfigUpdater configUpdater;
    private final UniversalStorageService storageService;
    private final AgentPaths agentPaths;
    private final EventBus eventBus;
    private final ServiceArguments serviceArguments;
    private final FileUtilityService fileUtilityService;
    private final AppLogWriter appLogWriter;
    private final IServiceLifecycle serviceLifecycle;


    /**
     * Static, so one lock guards config across every instance; getConfig, persist and the reset in
     * deauthorize synchronize on it.
     */
    private static final Object writeLock = new Object();

    /**
     * Null until the first successful getConfig, after a load that throws, and briefly during
     * deauthorize; otherwise this is the shared object every caller gets.
     */
    private ServiceConfig config;

    @Inject
    ServiceConfigService(ServiceConfigSupplier supplier,
                         ConfigUpdater configUpdater,
                         UniversalStorageService storageService,
                         AgentPaths agentPaths,
                         EventBus eventBus,
                         ServiceArguments serviceArguments,
                         FileUtilityService fileUtilityService,
                         AppLogWriter appLogWriter,
                         IServiceLifecycle serviceLifecycle)
    {
        this.supplier = supplier;
        this.configUpdater = configUpdater;
        this.storageService = storageService;
        this.agentPaths = agentPaths;
        this.eventBus = eventBus;
        this.serviceArguments = serviceArguments;
        this.fileUtilityService = fileUtilityService;
        this.appLogWriter = appLogWriter;
        this.serviceLifecycle = serviceLifecycle;
    }

    @Override
    protected void startUp() throws Exception
    {
        // Registers as dependent on the storage service and as the updater's config provider;
        // neither step loads the config, which waits for the first getConfig.
        storageService.addDependentService(this);
        configUpdater.setConfigProvider(this);
    }

    @Override
    protected void shutDown() throws Exception
    {
        // If the config was never loaded, persist returns without writing.
        persist();
    }

    /**
     * Storage must be available, or IllegalStateException is thrown. Only the first call after
     * config is null loads it. The updater is disabled during the load and re-enabled in the
     * finally block, even when loading throws. Saving and the add-listeners event happen outside
     * the lock, and the event fires once per fresh load.
     * A load that throws leaves config null, so the next call loads again.
     */
    @Override
    public ServiceConfig getConfig()
    {
        Preconditions.checkState(storageService.isAvailable());
        boolean configChanged = false;
        boolean configCreated = false;
        ServiceConfig loaded;
        synchronized (writeLock)
        {
            if (config == null)
            {
                try
                {
                    Stopwatch sw = Stopwatch.createStarted();
                    log.debug("Loading ServiceConfig...");
                    configUpdater.disable();
                    config = supplier.get();
                    // reloadAndInitialize works on the field rather than a local, so config must
                    // be assigned from the supplier first; init's nested getConfig call also sees
                    // this non-null value.
                    configChanged = reloadAndInitialize();
                    configCreated = true;
                    log.info("Loaded ServiceConfig from UDB in {}", sw);
                }
                catch (RuntimeException e)
                {
                    config = null;
                    throw e;
                }
                finally
                {
                    configUpdater.enable();
                }
            }
            // Captured under the lock, so the value returned and posted is the one seen here even
            // if deauthorize later nulls the field.
            loaded = config;
        }
        if (configChanged)
        {
            saveConfig();
        }
        if (configCreated)
        {
            eventBus.post(new ServiceConfigAddListenersEvent(loaded));
        }
        return Objects.requireNonNull(loaded);
    }

    private boolean reloadAndInitialize()
    {
        // load the latest config from the udb
        Optional<String> configProperty = storageService.getPropertyString(KEY);
        // A missing stored property becomes null, which load treats as nothing stored, so only the
        // files apply. init's changed flag goes back to getConfig to decide on a save.
        load(configProperty.orElse(null));
        return init();
    }

    /**
     * Applies sources in a fixed order into the same config: default file, custom file, then
     * stored XML, so a value in the stored XML wins over both files. Only the default file is
     * required; parse failures of the custom file or the stored XML are just logged.
     */
    private void load(String configProperty)
    {
        load_readDefaultConfigFile();
        serviceArguments.getOptionalFile("config")
            .map(File::toPath)
            .ifPresentOrElse(this::load_readCustomConfig,
                             () -> log.debug("SKIP loading custom config, unspecified."));

        // Handle UDB.
        if (configProperty != null)
        {
            try
            {
                ConfigProperties props = new ConfigProperties.Builder().buildLoadFromDisk(false);
                // config can contain overrides from custom and default file content.  xml from db must override.
                config.fromXml(configProperty, props);
            }
            catch (Exception e)
            {
                log.warn(new DebugException("Problem reading config xml from UDB!", e));
                // The date is reset only when the stored XML failed to parse and no earlier source
                // supplied a date; a date already set from the files is kept.
                if (config.configDateMs.getValue() == null)
                {
                    log.warn("ERROR LOADING CONFIG FROM UDB, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
                    // If some corruption happened to the config, setting the config date to zero will cause the
                    // server to resend our config.
                    config.configDateMs.setValue(0L);
                }
            }
        }
    }

    /**
     * An absent default file throws an unchecked exception that escapes load and getConfig. A file
     * that exists but fails to parse is only logged, and fromXmlPostDefault is then skipped.
     */
    private void load_readDefaultConfigFile()
    {
        ConfigProperties props = new ConfigProperties.Builder().buildLoadFromDisk(false);
        File defaultConfigFile = config.getDefaultConfig();
        if (!fileUtilityService.exists(defaultConfigFile.toPath()))
        {
            throw new DebugRuntimeException("DEFAULT CONFIG FILE MISSING! defaultConfigFile={}", defaultConfigFile);
        }
        try
        {
            log.info("  Loading from default: {}", defaultConfigFile);
            config.fromXml(defaultConfigFile, props);
            config.fromXmlPostDefault();
        }
        catch (Exception e)
        {
            log.warn(new DebugException("Problem reading default config xml! - defaultConfigFile={}", defaultConfigFile, e));
        }
    }

    /**
     * A custom path that does not exist is skipped with a warning instead of failing the load.
     */
    private void load_readCustomConfig(Path file)
    {
        if (!fileUtilityService.exists(file))
        {
            log.warn("SKIP loading custom config from {}, file doesn't exist.", file);
            return;
        }

        log.info("Loading custom config from {}", file);
        ConfigProperties props = new ConfigProperties.Builder().buildLoadFromDisk(false);
        try
        {
            config.fromXml(file.toFile(), props);
        }
        catch (Exception e)
        {
            log.warn(new DebugException("Problem reading custom config xml! - file={}", file, e));
        }
    }

    /**
     * Returns true when any step changed the config. An exception from any step is caught and
     * logged, and the flag accumulated so far is returned, so later steps are skipped but earlier
     * changes still lead to a save.
     */
    private boolean init()
    {
        Objects.requireNonNull(config);
        boolean configChanged = false;
        try
        {
            long currentVersion = CPVersion.getVersion();
            // Only a missing install version is filled in; an existing value is never overwritten
            // here.
            if (config.installVersion.getValue() == null)
            {
                // default installVersion if it doesn't exist
                log.info("  Setting installVersion to {}", currentVersion);
                config.installVersion.setValue(currentVersion);
            }
            log.info("  Loading ServiceConfig, lastKnownVersion={}:{}, configVersion={}, configDateMs={}, installVersion={}, currentVersion={}",
                     config.servicePeer.lastKnownVersion.getValue(), config.servicePeer.lastKnownBuildNumber.getValue(),
                     config.getVersion(), config.configDateMs, config.installVersion.getValue(), currentVersion);

            // Validate that orgType is set.
            init_orgType();
            init_paths();
            configChanged = init_network();
            // Every backup set is initialized, not only those up to the first change.
            configChanged |= config.serviceBackup.backup.backupSets.values().stream()
                .map(this::init_backupSet)
                .reduce(false, Boolean::logicalOr);

            // In a dev environment with a custom config, COMPUTERNAME becomes the last name
            // segment of the app data directory, e.g. a directory ending in agent2 gives agent2.
            final boolean customConfigExists = serviceArguments.getOptionalFile("config").isPresent();
            if (SystemProperties.isDevEnv() && customConfigExists)
            {
                Path appData = agentPaths.getAppDataDirectory();
                SystemProperties.setProperty("COMPUTERNAME", appData.getFileName().toString());
            }
        }
        catch (Exception e)
        {
            log.warn("Failed to initialize config, using default.", e);
        }
        return configChanged;
    }

    /**
     * OrgType.valueOf fails on a null value (NullPointerException) or on a name with no matching
     * constant (IllegalArgumentException). Either is caught, logged and triggers a service
     * shutdown, after which init still runs its remaining steps.
     */
    private void init_orgType()
    {
        try
        {
            OrgType.valueOf(config.orgType.getValue());
        }
        catch (Throwable t)
        {
            log.error("SYSTEM ERROR: SHUTDOWN!!! Unable to read OrgType from config! orgType={}", config.orgType.getValue(), t);
            serviceLifecycle.shutdown();
        }
    }

    /**
     * Runs on every load: makes the cache and manifest paths absolute, ensures their directories
     * exist, writes them back, and adds the cache and app directories to the system excludes.
     */
    private void init_paths()
    {
        // A new install is one where no last known version has been recorded for the peer.
        boolean newInstall = config.servicePeer.lastKnownVersion.getValue() == null;
        final Path commonPath = ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.getValue();
        // On new installs, move the default cache and manifest folders to the agent directories.
        boolean macOrWin = SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows) || commonPath != null;
        // cachePath
        String cacheFolder = config.serviceBackup.backup.cachePath.getValue();
        // Only the default relative value "cache" is relocated. For example, on a new Windows
        // install "cache" becomes the agent cache directory, while a value such as "D:/c" is kept
        // and only made absolute.
        if (newInstall && Objects.equals(cacheFolder, "cache") && macOrWin)
        {
            cacheFolder = agentPaths.getCacheDirectory().toString();
            log.info("  Configuring cache to " + cacheFolder);
        }
        final Path cacheFolderPath = Path.of(cacheFolder).toAbsolutePath();
        agentPaths.ensureDirectory(cacheFolderPath);
        config.serviceBackup.backup.cachePath.setValue(cacheFolderPath.toString());

        // manifestPath
        String manifestFolder = config.serviceBackup.backup.manifestPath.getValue();
        // Either default manifest name moves to backupArchives under the app data directory; any
        // other value is kept.
        if (newInstall && macOrWin
                && (manifestFolder.equals("backupArchives") || manifestFolder.equals("manifest")))
        {
            manifestFolder = agentPaths.getAppDataDirectory().resolve("backupArchives").toString();
            log.info("  Configuring manifest to " + manifestFolder);
        }
        final File manifestFolderFile = fileUtilityService.newFile(manifestFolder).getAbsoluteFile();
        final String absPath = manifestFolderFile.getAbsolutePath() + "/";

        // if this is a volume on mac its okay if the mount path doesn't exist yet
        if (!SystemProperties.isOs(Os.Macintosh) || !absPath.contains("/Volumes/") || SystemProperties.isDevEnv()) {
            agentPaths.ensureDirectory(manifestFolderFile.toPath());
        }

        config.serviceBackup.backup.manifestPath.setValue(absPath);

        // The exclude pattern is the safe-path form of cacheFolder plus a trailing slash, added
        // each time init runs.
        String cacheFolderRegex = fileUtilityService.getSafePath(fileUtilityService.newFile(cacheFolder), SystemProperties.getOs()) + "/";
        log.info("  Add CACHEDIR to systemExcludes, cacheDir={}", cacheFolderRegex);
        config.serviceBackup.backup.systemExcludes.addPattern(cacheFolderRegex);

        // Exclude the app directory, the parent of the conf path.
        Path appDir = config.getConfPath().getParent();
        // A conf path without a parent adds no app directory exclude.
        if (appDir != null)
        {
            String appPathRegex = fileUtilityService.getSafePath(appDir.toFile(), SystemProperties.getOs()) + ServiceConfig.getAppDirRegexSuffix();
            log.info("  Add APPDIR to systemExcludes, appPathRegex={}", appPathRegex);
            config.serviceBackup.backup.systemExcludes.addPattern(appPathRegex);
        }
    }

    /**
     * Calls getConfig while getConfig already holds writeLock; the lock is reentrant and config is
     * already assigned, so this returns the config being initialized without loading again or
     * posting an event. A null authority is replaced with a default one. A blank address then
     * forces addressHidden to false and reports a change, which happens on every load while the
     * address stays blank.
     */
    private boolean init_network()
    {
        boolean configChanged = false;

        ConfigItem<AuthorityLocation> authorityConfigItem = getConfig().servicePeer.authority;
        AuthorityLocation authority = authorityConfigItem.getValue();

        if ((authority == null || StringUtils.isBlank(authority.getAddress())))
        {
            if (authority == null)
            {
                authority = new AuthorityLocation();
                authorityConfigItem.setValue(authority);
                log.info("  No authority, use default. " + authority);
                configChanged = true;
            }
        }
        if ((StringUtils.isBlank(authority.getAddress())))
        {
            // Shouldn't have addressHidden set if there is no address.
            log.info("  SET config.servicePeer.authority.hideAddress=false, no address exists.");
            authority.setAddressHidden(false);
            configChanged = true;
        }
        return configChanged;
    }

    private boolean init_backupSet(BackupSetConfig backupSetConfig)
    {
        boolean configChanged = false;
        Os os = SystemProperties.getOs();
        // Sets the current OS on the path set on every load, without counting it as a change.
        backupSetConfig.backupPaths.pathSet.getValue().setOs(os);
        // insure that lastModified is after 1970
        if (backupSetConfig.backupPaths.lastModified.getValue() <= 1)
        {
            log.info("  Initializing backup paths last modified to now. lastModified={}", backupSetConfig.backupPaths.lastModified);
            backupSetConfig.backupPaths.setLastModifiedToNow();
            configChanged = true;
        }
        // Initializes the backup set name if it has not been set.
        if (!backupSetConfig.name.hasValue())
        {
            // The default name is the localized template filled with this computer's name.
            String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName",
                                                           new ClientNetwork().getComputerName());
            backupSetConfig.name.setValue(defaultBackupSetName);
            configChanged = true;
        }
        return configChanged;
    }

    /**
     * Every save variant first runs _saveConfig and differs only in how the updater sends; this
     * one schedules a later send.
     */
    @Override
    public void saveConfig()
    {
        _saveConfig();
        configUpdater.schedule();
    }

    @Override
    public void saveConfigWithPathSetLockOverride()
    {
        _saveConfig();
        configUpdater.overridePathSetLockOnNextSend();
        configUpdater.schedule();
    }

    @Override
    public void saveConfigNow()
    {
        _saveConfig();
        // pushes the config for the peer immediately
        configUpdater.send();
    }

    @Override
    public ConfigUpdater.Result saveConfig(long waitMillis)
    {
        _saveConfig();
        return configUpdater.sendAndBlock(waitMillis);
    }

    @Override
    public void persist()
    {
        // Held so that a reload or the deauthorize reset cannot swap config while it is being
        // serialized.
        synchronized (writeLock)
        {
            if (config == null)
            {
                return;
            }

            try
            {
                // Storage failures are logged, not thrown, so shutDown and the save paths carry
                // on.
                storageService.setPropertyString(KEY, config.toXmlString(true));
            }
            catch (Exception e)
            {
                log.error("Problem saving Config!", e);
            }
        }
    }

    /**
     * Reads the field directly rather than through getConfig, so it needs a loaded config; with
     * config null it throws NullPointerException at incrementConfigDate. The date goes up by one
     * before persisting, so the stored XML carries the new date.
     */
    private void _saveConfig()
    {
        config.incrementConfigDate(1);
        persist();
        eventBus.post(new ServiceConfigSaveEvent());
        appLogWriter.write();
    }

    /**
     * Captures the values to keep before the stored config is removed, then rebuilds the config
     * from the files alone and re-applies those values.
     */
    @Override
    public void deauthorize()
    {
        String userhome = config.userHome.getValue();
        boolean userHomeLocked = config.userHome.isLocked();
        AuthorityLocation authorityLocation = config.servicePeer.authority.getValue();

        boolean useProxy = config.servicePeer.useProxy.getValue();
        String remotePACFileUrl = config.servicePeer.remotePACFileUrl.getValue();

        try
        {
            // Defer saves of the config upgrade tool.
            ConfigUpgradeToolInterface configUpgradeTool = ServiceConfig.getUpgradeToolInterface();
            if (configUpgradeTool != null)
            {
                configUpgradeTool.setDeferred(true);
            }

            // This ensures unauthorize removes values from UDB, so it isn't present after startup,
            // rather than simply saving back the default values.
            storageService.removeProperty(KEY);

            // now that the persisted state has been blown away we can reset the old config to clear any
            // modified state (i.e. change date is not 0) leaving us with a clean configuration state.
            if (config != null)
            {
                // Listeners are detached from the old config before it is dropped; the reload
                // below posts an add-listeners event for the new one.
                eventBus.post(new ServiceConfigRemoveListenersEvent(config));
            }
            synchronized (writeLock)
            {
                config = null;
            }
            // Reloads with no stored property, so only the default and custom files and init
            // apply; it also throws when storage is unavailable, and the catch below logs that.
            getConfig();

            boolean configModified = false;

            // add back the user home
            if (StringUtils.isNotBlank(userhome))
            {
                config.userHome.setValue(userhome);
                config.userHome.setLocked(userHomeLocked);
                log.info("DEAUTH:: Retained userhome={}, locked={}",userhome,userHomeLocked);
                configModified = true;
            }

            // retain authority
            if (authorityLocation != null)
            {
                // The registration key is cleared on the kept authority so it does not carry into
                // the new config.
                authorityLocation.setRegistrationKey(null);
                config.servicePeer.authority.setValue(authorityLocation);
                log.info("DEAUTH:: Retained authorityLocation={}",authorityLocation);
                configModified = true;
            }

            // retain proxy info if internet PAC file used
            if (useProxy && remotePACFileUrl != null)
            {
                config.servicePeer.useProxy.setValue(useProxy);
                config.servicePeer.remotePACFileUrl.setValue(remotePACFileUrl);
                log.info("DEAUTH:: Retained useProxy={} and remotePACFileUrl={}", useProxy, remotePACFileUrl);
                configModified = true;
            }

            // Saves only when something was kept; otherwise the rebuilt config is saved only if
            // init reported a change inside getConfig.
            if (configModified)
            {
                saveConfig();
            }
        }
        catch (Exception e)
        {
            DebugException d = new DebugException("Problem reloading config " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Marker event with no payload, posted by every save.
     */
    public static class ServiceConfigSaveEvent { }
    /**
     * Returns a new ServiceConfig for the agent's conf directory on each call; getConfig calls it
     * once per load.
     */
    public static class ServiceConfigSupplier implements Supplier<ServiceConfig> {
        private final AgentPaths agentPaths;

        @Inject // one constructor must be annotated
        public ServiceConfigSupplier(AgentPaths agentPaths) {
            this.agentPaths = agentPaths;
        }
        @Override public ServiceConfig get() {
            return new ServiceConfig(null, agentPaths.getConfDirectory(), "LorbeTec");
        }
    }
}
