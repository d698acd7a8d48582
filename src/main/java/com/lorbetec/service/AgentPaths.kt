/*
 * Works out where the agent keeps its data, logs, cache, identity file and other locations, based
 * on the OS, whether the install is root, the dev-environment flag and an optional common data
 * folder. When COMMON_DATA_FOLDER is set, most locations resolve under it; otherwise they fall
 * back to OS-specific defaults, often via appDataDirectory. Lazy properties are computed once per
 * instance, so they never see later changes to the override or the system info. Getter properties
 * recompute on every access. ensureDirectory creates a directory and applies permissions, and
 * getDefaultRestoreFolder returns the first writable candidate folder.
 */
package com.lorbetec.service

import com.ixlatra.common.config.AppConfig
import com.ixlatra.service.CPText
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.ServerCommonFolders
import com.renrilin.utils.Os
import com.renrilin.utils.SystemPropertiesService
import com.renrilin.utils.properties.PathProperty
import com.renrilin.utils.properties.Property
import com.renrilin.utils.properties.PropertyContainer
import com.renrilin.utils.properties.PropertyDescription
import com.lorbetec.io.FilePermissionService
import com.lorbetec.os.WindowsShellFolders
import jakarta.inject.Inject
import java.nio.file.Path
import java.util.Locale
import kotlin.jvm.JvmOverloads
import org.apache.commons.lang3.StringUtils

class AgentPaths @Inject constructor(
    private val systemProperties: SystemPropertiesService,
    private val windowsFolders: WindowsShellFolders,
    private val fileUtilityService: AgentFileUtilityService,
    private val filePermissionService: FilePermissionService
) {
    /**
     * Builds its own dependencies; the FilePermissionService gets separate AgentFileUtilityService
     * and SystemPropertiesService instances rather than the ones stored in this object.
     */
    constructor() : this(
        systemProperties = SystemPropertiesService(),
        windowsFolders = WindowsShellFolders(),
        fileUtilityService = AgentFileUtilityService(),
        filePermissionService = FilePermissionService(
            fileUtilityService = AgentFileUtilityService(),
            systemPropertiesService = SystemPropertiesService(),
        )
    )

    val isRootInstall: Boolean get() = systemProperties.isRootInstall

    /**
     * Holds the two configurable paths read by binDirectory and upgradeDirectory, with defaults
     * "bin" and "upgrade".
     */
    @PropertyContainer
    private object Config {

        /**
         * The path to shell scripts like restart.sh or restart.bat.
         */
        @Property(name = "c42.service.bin.path", defaultValue = "bin", requiresRestart = false)
        @PropertyDescription("The path to shell scripts like restart.sh or restart.bat.")
        val bin: PathProperty = PathProperty.create()

        /**
         * The path where upgrades are downloaded and processed from.
         */
        @Property(name = "c42.service.upgrade.path", defaultValue = "upgrade", requiresRestart = false)
        @PropertyDescription("The path where upgrades are downloaded and processed from.")
        val upgrade: PathProperty = PathProperty.create()
    }

    /**
     * A set COMMON_DATA_FOLDER always wins. Otherwise Windows uses programData for root installs
     * and localAppData for user installs, each plus LorbeTec. Linux and Other use the parent of
     * AppConfig's default path, or "." when that path has no parent, as a bare file name would.
     */
    val appDataDirectory: Path by lazy {
        ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.let {
            return@lazy it
        }

        val installedConf = AppConfig.AppConfigProperties.DEFAULT_PATH.value
        when (systemProperties.getOs()) {
            Os.Windows -> Path.of(if (systemProperties.isRootInstall) windowsFolders.programData else windowsFolders.localAppData, APP_NAME)
            Os.Macintosh -> {
                // on macs where there is no common data folder, we default to /Library/Application Support for root users
                val p = Path.of(MACOS_LIBRARY, "Application Support", APP_NAME)
                // p is relative, so root gets /Library/Application Support/LorbeTec and a user
                // gets the same under their home.
                if (systemProperties.isRootInstall) Path.of("/").resolve(p) else userHome.resolve(p)
            }

            Os.Linux -> {
                installedConf.parent ?: Path.of(".")
            }

            Os.Other -> installedConf.parent ?: Path.of(".")
        }
    }

    /**
     * Either branch yields <base>/log; with the override set, appDataDirectory would also return
     * the override.
     */
    val logDirectory: Path by lazy {
        ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.let {
            return@lazy it.resolve("log")
        }
        return@lazy appDataDirectory.resolve("log")
    }

    val libraryDirectory: Path by lazy {
        ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.let {
            return@lazy it
        }
        // Linux and Other do not use appDataDirectory here: root gets /var/lib/lorbetec, a user
        // ~/.lorbetec.
        val baseDirectory = when (systemProperties.getOs()) {
            Os.Windows, Os.Macintosh -> {
                appDataDirectory
            }
            else -> {
                if (systemProperties.isRootInstall) {
                    Path.of("/var/lib").resolve(APP_NAME.lowercase())
                } else {
                    userHome.resolve(".${APP_NAME.lowercase()}")
                }
            }
        }

        return@lazy baseDirectory
    }

    /**
     * Ignores both the OS and the common data folder override.
     */
    val macAppPackage: Path by lazy {
        // Gives /Applications/LorbeTec.app for root and ~/Applications/LorbeTec.app otherwise.
        val parentDir = if (isRootInstall) Path.of("/") else userHome
        parentDir.resolve("Applications/$APP_NAME.app")
    }

    /**
     * The folder name is chosen before the override check, so an overridden base also gets
     * service_cache. Example: a non-root Mac install outside a dev env gets <base>/service_cache,
     * while a root Mac install gets <base>/cache.
     */
    val cacheDirectory: Path by lazy {
        // non-root Mac installs outside a dev environment use a separate service cache folder
        val cacheDir = if (systemProperties.isOs(Os.Macintosh) && !systemProperties.isRootInstall && !systemProperties.isDevEnv) "service_cache" else "cache"
        ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.let {
            return@lazy it.resolve(cacheDir)
        }

        appDataDirectory.resolve(cacheDir)
    }

    /**
     * Recomputed on each access but stable, since appDataDirectory is lazy.
     */
    val confDirectory: Path get() = appDataDirectory.resolve("conf")

    /**
     * Unlike the lazy paths, this re-checks file existence on every access, so its Linux result
     * can change once a file is created.
     */
    val identityFile: Path
        get() {
            // a dev env always uses identity.properties
            return if (systemProperties.isDevEnv) {
                appDataDirectory.resolve(IDENTITY_FILENAME_FOR_DEV)
            } else when (systemProperties.getOs()) {
                Os.Windows -> {
                    appDataDirectory.resolve(IDENTITY_FILENAME)
                }

                Os.Macintosh -> {
                    appDataDirectory.resolve(IDENTITY_FILENAME)
                }

                // Example: a non-root user for whom neither file exists gets
                // ~/.lorbetec/.identity, so a newly written identity lands in the home directory.
                Os.Linux -> {
                    // look at the home directory first.
                    val userHomePath = userHome.resolve(LINUX_HOME_LOCATION).resolve(IDENTITY_FILENAME)
                    // Order: ~/.lorbetec/.identity if present, then /var/lib/lorbetec/.identity
                    // if present or root, else the home path even though it does not exist.
                    return when {
                        fileUtilityService.exists(userHomePath) -> userHomePath
                        else -> {
                            val systemPath = LINUX_LOCATION.resolve(IDENTITY_FILENAME)
                            when {
                                fileUtilityService.exists(systemPath) -> systemPath
                                isRootInstall -> systemPath
                                else -> userHomePath
                            }
                        }
                    }
                }

                else -> {
                    appDataDirectory.resolve(IDENTITY_FILENAME)
                }
            }
        }

    /**
     * Always the home-directory identity path, whatever the OS and whether or not the file exists.
     */
    val identityFileLinuxFallback: Path
        get() {
            return userHome.resolve(".${APP_NAME.lowercase()}").resolve(IDENTITY_FILENAME)
        }

    val workingDirectory: Path
        get() {
            // If user.dir is null or blank, check throws IllegalStateException before Path.of
            // runs.
            return Path.of(System.getProperty("user.dir").also {
                check(StringUtils.isNotBlank(it)) {
                    "Unable to get cwd, the user.dir system property shouldn't ever be empty or null."
                }
            })
        }

    val userHome: Path
        get() {
            // getUserHome already throws NullPointerException on null, so this check only catches
            // a blank value.
            return Path.of(systemProperties.getUserHome().also {
                check(StringUtils.isNotBlank(it)) {
                    "Unable to get user home, the user.home system property shouldn't ever be empty or null"
                }
            })
        }

    val upgradeDirectory: Path
        get() {
            // With the override set, gives <override>/upgrade; otherwise reads Config.upgrade on
            // each access.
            return ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("upgrade") ?: Config.upgrade.value
        }

    val binDirectory: Path get() = Config.bin.value

    val metadataDirectory: Path get() = appDataDirectory.resolve("metadata")

    /**
     * Nested inside metadataDirectory, giving <appData>/metadata/v3e.
     */
    val v3MetadataDirectory: Path get() = metadataDirectory.resolve("v3e")

    val securityKeyImportFile: Path
        get() {
            // the import_key file lives in a different place depending on the install configuration
            return ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("conf")?.resolve("import_key")
                ?: AppConfig.AppConfigProperties.DEFAULT_PATH.value.resolve("import_key")
        }

    /**
     * Both files live in confDirectory, so they move with appDataDirectory and the override.
     */
    val fileCopierFile: Path get() = confDirectory.resolve("service.copier")
    val pacFile: Path get() = confDirectory.resolve("service.pac")

    /**
     * Ensures that the passed directory exists and, unless [unrestricted] is set,
     * adjusts and logs its permissions.
     */
    @JvmOverloads
    fun ensureDirectory(path: Path, unrestricted: Boolean = false) {
        // mkdirs is only tried for a missing path; if it fails, error throws
        // IllegalStateException.
        if (!fileUtilityService.exists(path) && !fileUtilityService.mkdirs(path.toFile())) {
            error("Unable to make directory, path=$path")
        }
        // Returning here skips both the permission change and the logging.
        if (unrestricted) { // don't set any permissions
            return
        }
        // Permissions are adjusted before logging, so the log shows the adjusted result.
        filePermissionService.adjustPermissions(path)
        // log the resulting permissions
        filePermissionService.logPermissions(path)
    }

    /**
     * Tries four candidates in order and returns the first that passes writeAccessTest.
     * appDataDirectory is the final fallback and is returned without any write test.
     */
    fun getDefaultRestoreFolder(givenUserHome: String, givenDesktopFolder: String): String {
        // try desktop
        var desktopFolder = Path.of(givenDesktopFolder)
        if (fileUtilityService.writeAccessTest(desktopFolder)) {
            log.debug("Using folder as default restore folder. folder=$desktopFolder")
            return desktopFolder.toString()
        }

        // try $HOME/desktop for i18n support
        val givenHome = Path.of(givenUserHome)
        // The desktop folder name comes from a localized resource; if it equals "Desktop", the
        // next step tests the same path again.
        desktopFolder = givenHome.resolve(CPText.getString("RestorePanel.locationSelection.desktop"))
        if (fileUtilityService.writeAccessTest(desktopFolder)) {
            log.debug("Using folder as default restore folder. folder=$desktopFolder")
            return desktopFolder.toString()
        }

        // try $HOME/Desktop
        desktopFolder = givenHome.resolve("Desktop")
        if (fileUtilityService.writeAccessTest(desktopFolder)) {
            log.debug("Using folder as default restore folder. folder=$desktopFolder")
            return desktopFolder.toString()
        }

        // try $HOME
        desktopFolder = givenHome
        if (fileUtilityService.writeAccessTest(desktopFolder)) {
            log.debug("Using folder as default restore folder. folder=$desktopFolder")
            return desktopFolder.toString()
        }

        log.debug("Using folder as default restore folder. folder=$appDataDirectory")
        // Reached only when all four candidates fail the write test.
        return appDataDirectory.toString()
    }

    /**
     * Kotlin's no-argument lowercase() uses the root locale and these constants use the default
     * locale; the results agree because "LorbeTec" contains no 'I'.
     */
    companion object {
        private val APP_NAME = "LorbeTec"
        private val IDENTITY_FILENAME = ".identity"
        private val IDENTITY_FILENAME_FOR_DEV = "identity.properties"

        /**
         * Same value as libraryDirectory's root path for Linux and Other: /var/lib/lorbetec.
         */
        private val LINUX_LOCATION: Path = Path.of("/var/lib", APP_NAME.lowercase(Locale.getDefault()))
        /**
         * Relative, so it only gains meaning after userHome.resolve, as in identityFile.
         */
        private val LINUX_HOME_LOCATION: Path = Path.of(".${APP_NAME.lowercase(Locale.getDefault())}")
        private val MACOS_LIBRARY = "Library"

        private val log: Logger = LoggerFactory.getLogger(AgentPaths::class.java)
    }
}
