package com.lorbetec.service.migration

import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.migration.MigrationService
import com.renrilin.io.FileUtilityService
import com.renrilin.licensedfeature.LicensedFeature
import com.renrilin.licensedfeature.LicensedFeatureService
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.AuthScope
import com.renrilin.utils.Os
import com.renrilin.utils.SystemPropertiesService
import jakarta.inject.Inject
import java.nio.file.Path

/**
 * The first failing check is logged and the rest are skipped. Unlike isUsmtEligible, this never
 * reads the migrationEnabled config toggle.
 */
@AuthScope
class UsmtEligibilityService @Inject constructor(
    private val systemPropertiesService: SystemPropertiesService,
    private val licensedFeatureService: LicensedFeatureService,
    private val serviceConfig: IServiceConfig,
    private val fileUtilityService: FileUtilityService
) {
    private val log = LoggerFactory.getLogger(UsmtEligibilityService::class.java, "MIG:: USMT:: ")

    fun isWindows(): Boolean = systemPropertiesService.isOs(Os.Windows)

    fun isUsmtLicensed(): Boolean = licensedFeatureService.isLicensed(LicensedFeature.USMT_INTEGRATION)

    // --- A. "Is this device usable for USMT now?" (ignores the migrationEnabled config toggle) ---

    /**
     * True when this device could run USMT today, *ignoring* whether migration is enabled in config.
     * Conditions: Windows + root-scoped install + LoadState.exe installed at USMT path + USMT licensed.
     */
    fun isUsmtConfigured(): Boolean {
        if (!isWindows()) {
            log.info("USMT not available: OS is not Windows (os={})", systemPropertiesService.osProperty)
            return false
        }
        if (!systemPropertiesService.isRootInstall) {
            log.info("USMT not available: LorbeTec is not installed as root (for all users).")
            return false
        }
        if (!isLoadStateInstalled()) {
            log.info("USMT not available: LoadState.exe was not found at the configured USMT path.")
            return false
        }
        if (!isUsmtLicensed()) {
            log.info("USMT not available: the current license does not permit the USMT feature.")
            return false
        }
        return true
    }

    // --- B. "May this device RUN the USMT migration now?" (the full run gate, includes config flag) ---

    /**
     * True when this device may run the *execute-now* USMT migration: Windows +
     * root install + USMT licensed + migrationEnabled (config) + LoadState.exe present.
     */
    fun isUsmtEligible(): Boolean {
        // LoadState.exe is checked last on purpose, so the error below is logged only when every
        // other prerequisite already holds. Other failures are logged at info level.
        if (!isWindows()) {
            log.info("USMT not eligible: OS is not Windows (os={}).", systemPropertiesService.osProperty)
            return false
        }
        if (!systemPropertiesService.isRootInstall) {
            log.info("USMT not eligible: LorbeTec is not installed as root (for all users).")
            return false
        }
        if (!isUsmtLicensed()) {
            log.info("USMT not eligible: the current license does not permit the USMT feature.")
            return false
        }
        if (!isMigrationEnabledInConfig()) {
            log.info("USMT not eligible: USMT/migration is disabled in config.")
            return false
        }
        if (!isLoadStateInstalled()) {
            // Every other prerequisite is met but LoadState.exe is missing, so this is reported as an error.
            log.error(
                "Unable to run USMT during device migration, LoadState.exe is not installed even though " +
                    "USMT is licensed, enabled, and this is a Windows root install - USMT must be installed " +
                    "before migration (loadStatePath={}, setting=c42.user.migration.usmtBinPath).",
                loadStatePath()
            )
            return false
        }
        return true
    }

    /**
     * True when the ONLY missing USMT prereq is LoadState.exe itself, i.e. USMT is enabled
     * (Windows root + licensed + enabled) but has not yet been installed.
     */
    fun isAwaitingUsmtInstall(): Boolean =
        isWindows() && systemPropertiesService.isRootInstall && isUsmtLicensed() &&
                isMigrationEnabledInConfig() && !isLoadStateInstalled()

    /** Resolved path to LoadState.exe for diagnostics, or null if USMT is not configured. */
    fun configuredLoadStatePath(): Path? = loadStatePath()

    /**
     * Null when the USMT path property is unset. Otherwise LoadState.exe is appended to that
     * directory, e.g. C:\USMT becomes C:\USMT\LoadState.exe.
     */
    private fun loadStatePath(): Path? =
        systemPropertiesService.getProperty(MigrationService.Properties.USMT_PATH)
            ?.resolve(LOAD_STATE_EXE)

    /**
     * An unset USMT path counts as not installed rather than as an error.
     */
    private fun isLoadStateInstalled(): Boolean =
        loadStatePath()?.let { fileUtilityService.exists(it) } ?: false

    /**
     * Only an explicit true enables migration. An unset config value counts as disabled.
     */
    private fun isMigrationEnabledInConfig(): Boolean =
        with(serviceConfig.config.migrationConfig.migrationEnabled) {
            hasValue() && value
        }

    companion object {
        private const val LOAD_STATE_EXE = "LoadState.exe"
    }
}
