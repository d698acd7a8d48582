/*
 * Writes a diagnostic dump of runtime state to two loggers, DumpLogger and DumpBothLogger, with
 * sections chosen by keyword arguments. execute runs a fixed sequence of sections, each gated by
 * include(), which matches arguments ignoring case and lets "all" stand in for every section
 * except vss, manifest and netstat. The helpers h1, h2 and h3 write the section headings, and
 * their boolean picks which logger gets the heading. overview and the engine section use the
 * service instance stored by init, so init must run before execute. An overview block is written
 * at both the start and the end of every dump.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.diagnostic.ProcessDiagnostics;
import com.renrilin.diagnostic.collectors.OshiCollector;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.exception.DebugException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThreadDumpLogger;
import com.renrilin.net.ClientNetwork;
import com.renrilin.os.CPNative;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.os.RootPathsUtility;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVssApi;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;

@NoAuthentication
public class DumpCommand extends ClientBackupCommand
{
    /**
     * Section output is split between this logger and logBoth below, and each call picks one; the
     * both flag on h2 and h3 follows the same split.
     */
    private static final Logger log = LoggerFactory.getLogger("DumpLogger");
    private static final Logger logBoth = LoggerFactory.getLogger("DumpBothLogger");

    /**
     * These are injected by the container after construction, and execute reads them directly.
     * AgentPaths is also looked up optionally through DependencyInjectionBridge in the env and
     * files sections.
     */
    @Inject private IServiceConfig serviceConfigProvider;
    @Inject private IServiceModel model;
    @Inject private IdentityInfo identityInfo;
    @Inject private AppLogWriter appLogWriter;
    @Inject private KeyStorage keyStorage;
    @Inject private ServiceArguments serviceArguments;
    @Inject private AgentFileUtilityService agentFileUtilityService;
    @Inject private AgentPaths agentPaths;

    /**
     * Stays null until init stores the app. The peer and backup sections check it for null, while
     * overview and dumpEngineDiag call it directly.
     */
    private CPService app = null;

    public DumpCommand()
    {
    }

    @Override
    public void init(final IBackupApp app) {
        // Superclass setup runs first, then the same app is cast to CPService; an app of any other
        // type throws ClassCastException here.
        super.init(app);
        this.app = (CPService) app;
    }

    /**
     * These are the keywords accepted in args. include compares them ignoring case, so "Threads"
     * and "THREADS" both select the threads section.
     */
    public interface DumpParams
    {
        String ALL = "all";
        String APP = "app";
        String BACKUP = "backup";
        String DISK = "disk";
        String ENGINE = "engine";
        String ENV = "env";
        String FILES = "files";
        String IFCONFIG = "ifconfig";
        String MANIFEST = "manifest";
        String NETSTAT = "netstat";
        String PEER = "peer";
        String THREADS = "threads";
        String VSS = "vss";
        String SECURITY_PROVIDERS = "security-providers";
    }

    /**
     * Passes includedWithAll as true, so "all" also turns the section on.
     */
    private boolean include(final String param, final String... args) {
        return include(param, true, args);
    }

    /**
     * Returns true when any argument equals param ignoring case, or equals "all" when
     * includedWithAll is set. For example, args ["all"] select disk through include(DISK, args)
     * but not vss through include(VSS, false, args). An empty args array matches nothing, which
     * leaves only the overview and the START and END lines. A null element throws
     * NullPointerException.
     */
    private boolean include(final String param, final boolean includedWithAll, final String... args) {
        return Arrays.stream(args).anyMatch(arg -> (includedWithAll && arg.equalsIgnoreCase(DumpParams.ALL)) || arg.equalsIgnoreCase(param));
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // Computed once because the system checks and the app log writer have no keyword of their
        // own and run only for "all".
        final boolean all = Arrays.stream(args).anyMatch(arg -> arg.equalsIgnoreCase(DumpParams.ALL));

        // The argument list and current time open the dump and match the END line written last.
        h1("START DUMP " + Arrays.toString(args) + " at " + new Date());

        overview();

        if (include(DumpParams.FILES, args)) {
            dumpFiles();
        }

        if (include(DumpParams.ENV, args)) {
            h2("ENV", true);

            logProcessDetails();

            h2("MEMORY", true);
            logBoth.log(Level.INFO, SystemProperties.getMemoryDetails());

            // Any Throwable from the runtime management bean becomes a "not found" line, so the
            // rest of the dump still runs.
            try {
                final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
                logBoth.info("JavaOptions = " + arguments);
            } catch (final Throwable e) {
                logBoth.info("JavaOptions not found.");
            }

            // Runs only when AgentPaths can be resolved. Any failure to read conf/jvm_args,
            // including a missing file, is logged as default options being in use.
            DependencyInjectionBridge.getOptionalDependency(AgentPaths.class).ifPresent(paths -> {
                try {
                    final Path jvmArgsFile = paths.getConfDirectory().resolve("jvm_args");
                    logBoth.info("JVM_ARGS = " + Files.readAllLines(jvmArgsFile));
                } catch (final Exception e) {
                    logBoth.info("JVM_ARGS = not found, default java options are in use.");
                }
            });

            SystemProperties.dumpProperties(log);
        }

        // Passing false keeps vss out of "all", so it must be named explicitly. dumpVss also
        // returns early when the OS is not Windows.
        if (include(DumpParams.VSS, false, args)) {
            dumpVss();
        }

        if (include(DumpParams.ENGINE, args)) {
            dumpEngineDiag();
        }

        // One ClientNetwork serves ifconfig, netstat and the host address in the outbound backup
        // block.
        final ClientNetwork network = new ClientNetwork();

        if (include(DumpParams.THREADS, args)) {
            h2("THREADS", false);
            final ThreadDumpLogger threadDumpLogger = LoggerFactory.getCustomLogger().getThreadDumpLogger();
            // Each line produced by the thread dump goes to log only, with its embedded newlines
            // kept.
            threadDumpLogger.dumpThreads(1, line -> {
                log.infoWithNewlines(line);
            });
        }

        if (include(DumpParams.DISK, args)) {
            h2("DISKS", true);
            // Lines for all fixed volumes are gathered in one builder and logged once, so the disk
            // table is a single log entry.
            final StringBuilder sb = new StringBuilder();
            final Collection<Volume> fixedRootFiles = new RootPathsUtility().getFixedRootFiles();
            for (final Volume v : fixedRootFiles) {
                try {
                    final DiskSpace ds = new DiskSpace(v.rootDir());
                    sb.append("   ").append(v.rootDir());
                    sb.append(" ").append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free, ");
                    sb.append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total").append("\n");
                } catch (final NullPointerException e) {
                    logBoth.debug("NPE generating disk stats for volume={}", v, e);
                }
            }
            logBoth.infoWithNewlines(sb.toString());
        }

        if (include(DumpParams.IFCONFIG, args)) {
            h2("IFCONFIG", false);
            log.infoWithNewlines(network.ifconfig());
        }

        // Runs only after init has stored the app. It logs through the inherited clientBackupApp
        // field.
        if (include(DumpParams.PEER, args) && app != null) {
            h2("PEER", false);
            clientBackupApp.getPeer().log(log);
        }

        if (include(DumpParams.BACKUP, args) && app != null) {
            h2("BACKUP", false);
            clientBackupApp.getBackup().log(log);
        }

        // Not part of "all", and needs at least four arguments read by position: args[1] is the
        // target flag, args[2] and args[3] are the source and target GUIDs, and the optional
        // args[4] and args[5] turn on file histories and decryption. For example, "manifest true
        // 42 7" dumps with both options false. A non-numeric GUID throws NumberFormatException out
        // of execute, which skips every later section.
        if (include(DumpParams.MANIFEST, false, args) && args.length >= 4) {
            final boolean target = Boolean.parseBoolean(args[1]);
            final long sourceGuid = Long.parseLong(args[2]);
            final long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            boolean decryptFiles = false;
            if (args.length > 4) {
                // Boolean.parseBoolean yields false for anything other than "true" in any case, so
                // a misspelled flag silently leaves the option off.
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            if (args.length > 5) {
                decryptFiles = Boolean.parseBoolean(args[5]);
            }
            final IBackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            // A missing entity is logged with the lookup values instead of raising an error.
            if (be != null) {
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
            } else {
                log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        // Not part of "all"; it runs only when netstat is named explicitly.
        if (include(DumpParams.NETSTAT, false, args)) {
            h2("NETSTAT", false);
            log.infoWithNewlines(network.netstat());
        }

        if (all) {
            h2("SYSTEM CHECKS", false);
            SystemWatcher.log(log);
        }

        if (include(DumpParams.SECURITY_PROVIDERS, args)) {
            h2("SECURITY PROVIDER", true);
            // Writes one line per installed JCA provider, giving its name, version string and info
            // text.
            Arrays.asList(Security.getProviders())
                    .forEach(sp -> logBoth.info("Security Provider: {} ({}) - {}", sp.getName(), sp.getVersionStr(), sp.getInfo()));
        }

        if (include(DumpParams.APP, args)) {
            h2("APP", true);
            h3("CONFIG", false);
            // The outbound backup block below reads this same config again for rates and backup
            // sets.
            final ServiceConfig config = serviceConfigProvider.getConfig();
            log.info(config.servicePeer.authority.getValue().toString());
            config.log(log);
            h3("SETTINGS", true);
            // Each optional service is logged only when it resolves, but its heading is printed
            // either way.
            DependencyInjectionBridge.getOptionalDependency(ISettingsManager.class).ifPresent(it -> it.log(logBoth));
            h3("MODEL", true);
            model.log(logBoth);
            identityInfo.log(logBoth);
            h3("AUTHORIZED STORAGE", true);
            DependencyInjectionBridge.getOptionalDependency(AuthorizedStorageService.class).ifPresent(it -> it.log(logBoth));
            h3("UNIVERSAL STORAGE", true);
            DependencyInjectionBridge.getOptionalDependency(UniversalStorageService.class).ifPresent(it -> it.log(logBoth));
            h3("KEY STORAGE", true);
            // A null login key is logged as "null" instead of being skipped.
            final IArchiveKey loginKey = keyStorage.getLoginKey();
            if (loginKey != null) {
                logBoth.info("LoginKey = " + loginKey.getHash().getEncoded());
            } else {
                logBoth.info("LoginKey = null");
            }
            // Everything from OUTBOUND BACKUP through PATHS is written only when a BackupManager
            // resolves. Otherwise the APP section ends after key storage.
            DependencyInjectionBridge.getOptionalDependency(BackupManager.class).ifPresent(backupManager -> {
                h3("OUTBOUND BACKUP", false);
                log.info("localHostAddress=" + network.getComputerHostAddress());
                log.info("isBackupEnabled=" + backupManager.isBackupEnabled());
                final BackupNotReadyCode backupDisabledCode = backupManager.getBackupNotReadyCode();
                if (backupDisabledCode != null) {
                    log.info("backupDisabledCode=" + backupDisabledCode);
                }
                log.info("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
                log.info("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
                log.info("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
                log.info("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);
                for (final BackupSetConfig b : config.serviceBackup.backup.backupSets.values()) {
                    // A backup set without an id is labeled with BackupSetId.DEFAULT_ID.
                    h3("BACKUP SET " + b.getBackupSetId().orElse(BackupSetId.DEFAULT_ID), false);
                    log.info("priority=" + b.priority);
                    log.info("backupFrequency=" + b.retentionPolicy.backupFrequency);
                    log.info("backupRunWindow=" + b.backupRunWindow);
                    log.info("scanInterval=" + b.scanInterval);
                    log.info("scanTime=" + b.scanTime);
                    log.info("backupOpenFiles=" + b.backupOpenFiles);
                }
                h3("V1 BACKUP CLIENTS", false);
                // The clients are walked twice, once per archive type, so V1 clients are listed
                // before V3. A client of any other type appears in neither list.
                for (final IBackupClient v3orV1client : backupManager.getBackupClients()) {
                    if (v3orV1client.getArchiveType() == ArchiveType.ARCHIVE_V1) {
                        v3orV1client.dumpState(log);
                    }
                }
                h3("V3 BACKUP CLIENTS", false);
                for (final IBackupClient v3orV1client : backupManager.getBackupClients()) {
                    if (v3orV1client.getArchiveType() == ArchiveType.ARCHIVE_V3) {
                        v3orV1client.dumpState(log);
                    }
                }
                h3("PATHS", false);
                log.info("UserHome     = " + agentPaths.getUserHome());
                log.info("WorkingDir   = " + agentPaths.getWorkingDirectory());
                log.info("AppDataDir   = " + agentPaths.getAppDataDirectory());
                log.info("ConfDir      = " + agentPaths.getConfDirectory());
                log.info("LogDir       = " + agentPaths.getLogDirectory());
                log.info("CacheDir     = " + agentPaths.getCacheDirectory());
                // Usable space is queried only when the upgrade directory exists. A missing
                // directory and an IOException both print "(missing)", and the IOException also
                // logs a warning.
                if (agentFileUtilityService.exists(agentPaths.getUpgradeDirectory())) {
                    try {
                        final long usableSpace = agentFileUtilityService.getUsableSpace(agentPaths.getUpgradeDirectory());
                        log.info("UpgradeDir   = " + agentPaths.getUpgradeDirectory() + " (" + CPFormatter.getFileSizeString(usableSpace) + " usable)");
                    } catch (final IOException e) {
                        log.info("UpgradeDir   = " + agentPaths.getUpgradeDirectory() + " (missing)");
                        log.warn("Unable to get upgrade directory usable space", e);
                    }
                } else {
                    log.info("UpgradeDir   = " + agentPaths.getUpgradeDirectory() + " (missing)");
                }
            });
        }

        // The overview is repeated so identity and environment lines also follow the long
        // sections.
        overview();
        if (all) {
            // The application log is written only for "all", after the closing overview.
            appLogWriter.write();
        }

        h1("END DUMP " + Arrays.toString(args) + " at " + new Date());
    }

    /**
     * Writes GUID, version, OS and JVM, locale and service arguments to logBoth. The distribution
     * line is added only on Linux, and only when OsInfoUtil resolves.
     */
    private void overview() {
        h2("OVERVIEW", true);
        logBoth.info("CPGUID = " + app.getMyGuid());
        logBoth.info("CPVERSION = " + CPVersion.asString());
        if (SystemProperties.isOs(Os.Linux)) {
            DependencyInjectionBridge.getOptionalDependency(OsInfoUtil.class).ifPresent(osInfoUtil -> {
                final String distribution = osInfoUtil.getOsDistribution() + " " + osInfoUtil.getOsDistributionVersion();
                logBoth.info("Distribution = " + distribution);
            });
        }

        logEnvironment(Level.INFO);

        // The locale name is rendered in English, so it reads the same whatever the default locale
        // is.
        logBoth.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));

        serviceArguments.log(logBoth);
    }

    /**
     * Lists app data, Java libraries and native libraries through logDir. Any Throwable, such as
     * an unset java.library.path, stops the listings that remain and logs one warning.
     */
    private void dumpFiles() {
        h2("FILES", false);
        try {
            DependencyInjectionBridge.getOptionalDependency(AgentPaths.class).ifPresent(paths -> {
                h3("App Data", false);
                logDir(paths.getAppDataDirectory());
            });

            h3("Java Libraries", false);
            logDir(getJavaLibDir());

            h3("Native Libraries", false);
            logDir(Paths.get(System.getProperty("java.library.path")));

        } catch (final Throwable t) {
            log.warn("Unable to list files", t);
        }

    }

    private void dumpEngineDiag() {
        h2("ENGINE DIAGNOTICS", false);
        try {
            // Builds one JSON object keyed by each responder's simple class name. Two responders
            // of the same class share a key, and JsonObject.add keeps the later one.
            final JsonObject responseObject = new JsonObject();
            // log from each diag responder separately
            for (final IEngineDiagResponder diagResponder : app.getDiagnosticResponders()) {
                responseObject.add(diagResponder.getClass().getSimpleName(), diagResponder.getDiagnostics());
            }
            final Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The object is serialized, parsed again and printed by a pretty-printing Gson, so the
            // logged JSON is indented over several lines.
            final JsonElement jsonElement = JsonParser.parseString(responseObject.toString());
            final String prettyJsonString = gson.toJson(jsonElement);
            log.infoWithNewlines("{}", prettyJsonString);
        } catch (final Throwable t) {
            log.warn("Unable to get engine diagnostics", t);
        }
    }

    /**
     * Finds the Java library directory from the parent of java.library.path: build/dependencies
     * under the current directory in a dev environment, Resources/lib on macOS, and lib elsewhere.
     * For example, a library path of /opt/app/native gives /opt/app/lib. The empty and parent
     * checks run first, so the dev branch is reached only with a usable property. A null result is
     * skipped by logDir.
     */
    private Path getJavaLibDir() {
        final String libProp = System.getProperty("java.library.path");
        if (Strings.isEmpty(libProp)) {
            return null;
        }
        final Path parent = Paths.get(libProp).getParent();
        if (parent == null) {
            return null;
        }
        if (SystemProperties.isDevEnv()) {
            return Paths.get(".").resolve("build/dependencies");
        } else {
            return SystemProperties.isOs(Os.Macintosh) ? parent.resolve("Resources/lib") : parent.resolve("lib");
        }
    }

    /**
     * Logs the directory with its size and modification time, then recurses into subdirectories in
     * sorted order, giving a depth-first listing. A null path is ignored. A listing failure logs a
     * warning without the exception, and the caller's listing goes on.
     */
    private void logDir(final Path p) {
        if (p == null) {
            return;
        }
        log.info(p + ", " + p.toFile().length() + ", " + new Date(p.toFile().lastModified()));
        try (final Stream<Path> children = Files.list(p).sorted()) {
            children.forEach(f -> {
                if (Files.isDirectory(f)) {
                    logDir(f);
                } else {
                    logFile(f.toFile());
                }
            });
        } catch (final Exception e) {
            log.warn("Error listing files in " + p);
        }
    }

    private void logFile(final File f) {
        // A file that disappears after listing shows length 0 and the epoch date, because File
        // returns 0 for both.
        log.info(f + ", " + f.length() + ", " + new Date(f.lastModified()));
    }

    /**
     * Runs only on Windows. It first probes VSS availability through native code, then runs
     * bin\vss.bat via cmd with the OS details, JVM details and user name as arguments, and logs
     * the captured output.
     */
    private void dumpVss() {
        if (!SystemProperties.isOs(Os.Windows)) {
            return;
        }

        h2("VSS", false);

        final String username = SystemProperties.getUserName();
        final String os = SystemProperties.getOsDetails();
        final String jvmDetails = SystemProperties.getJvmDetails();

        // The try-with-resources closes the CPNative handle even when the probe throws.
        try (CPNative cpNative = new CPNative()) {
            final IVssApi vssApi = cpNative.getWindowsCPNative();
            VolumeShadowService.getInstance(vssApi).isAvailable();
        } catch (final Throwable e) {
            // the VSS availability check is best-effort; the script below runs regardless
        }

        final String[] cmd = Arrays.asList("cmd", "/C", "bin\\vss.bat", os, jvmDetails, username).toArray(new String[0]);
        try {
            final StringBuilder outBuf = new StringBuilder();
            final StringBuilder errBuf = new StringBuilder();
            final SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);

            runner.start();

            log.infoWithNewlines("== VSS ==\n" + outBuf);
            // The error block is logged only when the script wrote something to stderr.
            if (!errBuf.isEmpty()) {
                log.infoWithNewlines("== VSS ERROR ==\n" + errBuf);
            }
        } catch (final Throwable e) {
            // The exception is wrapped only to build a message that includes the full command
            // list. The original exception is still the one logged.
            final DebugException d = new DebugException("Problem running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
    }

    /**
     * Reads details of the agent process through OshiCollector. Resource limits are printed only
     * on macOS and Linux.
     */
    private void logProcessDetails() {
        h3("PROCESS", true);

        final OshiCollector oshiCollector = new OshiCollector();
        final ProcessDiagnostics processDiag = oshiCollector.getAgentProcessDiagnostics();

        logBoth.info("Id = {}", processDiag.getPid());
        logBoth.info("Priority = {}", processDiag.getPriority());
        logBoth.info("User/Group = {}/{}", processDiag.getRunningUser(), processDiag.getRunningGroup());
        logBoth.info("CWD = {}", processDiag.getCurrentWorkingDirectory());
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux)) {
            logBoth.info("RLIMIT = {}", processDiag.getResourceLimit());
        }
    }

    /**
     * Public and static, so it can be called without a command instance, at whatever level the
     * caller passes. MessageFormat fills the JVM line in order: for example, vendor A, version B,
     * bits 64, info C and class version D give "A B, 64-bit, C, D". A property that is absent
     * prints as "null".
     */
    public static void logEnvironment(final Level lvl) {
        final String os = SystemProperties.getOsDetails();
        logBoth.log(lvl, "OS = {}", os);

        final String runtimeVersion = SystemProperties.getOptional("java.runtime.version");
        final String vendor = SystemProperties.getOptional("java.vm.vendor");
        final String bits = SystemProperties.getOptional("sun.arch.data.model");
        final String vmInfo = SystemProperties.getOptional("java.vm.info");
        final String classVersion = SystemProperties.getOptional("java.class.version");

        final String jvmLine = MessageFormat.format("{0} {1}, {2}-bit, {3}, {4}", vendor, runtimeVersion, bits, vmInfo, classVersion);
        logBoth.log(lvl, "JVM = {}", jvmLine);
    }

    /**
     * The top-level banner always goes to logBoth, so both logs show where each dump starts and
     * ends.
     */
    private void h1(final String name) {
        logBoth.info("*********************** " + name + " ***********************");
    }

    /**
     * both chooses logBoth over log, so a heading lands in the same log as its section's content.
     */
    private void h2(final String name, final boolean both) {
        if (both) {
            logBoth.info("********** " + name + " **********");
        } else {
            log.info("********** " + name + " **********");
        }
    }

    /**
     * Same logger choice as h2, with a lighter banner for subsections.
     */
    private void h3(final String name, final boolean both) {
        if (both) {
            logBoth.info("----- " + name + " -----");
        } else {
            log.info("----- " + name + " -----");
        }
    }

}
