package com.lorbetec.service.restore

import com.renrilin.backup.handler.RestoreLocationSettings
import com.renrilin.backup.restore.RestoreJob
import com.renrilin.service.settings.ISettingsManager
import com.lorbetec.service.userhome.UserHomeService

import jakarta.inject.Inject

/**
 * Resolves the complete set of restore source/destination parameters
 * from the settings manager and environment, returning a
 * [RestoreLocationSettings] value object.
 */
class RestoreLocationResolver @Inject constructor(
    private val settingsManager: ISettingsManager,
    private val userHomeService: UserHomeService,
) {

    /**
     * Resolve restore location settings for the given job. Returns
     * [RestoreLocationSettings.EMPTY] when a custom restore path is specified
     * explicitly on the job (no translation needed).
     */
    fun resolve(job: RestoreJob): RestoreLocationSettings {
        // A job with its own restore path needs no translation, so no settings or user home are
        // read for it.
        if (job.restorePath != null) return RestoreLocationSettings.EMPTY

        val sourceUserHome = settingsManager.getGeneralSetting(RestoreLocationSettingKeys.SOURCE_USER_HOME)
        val alternateLocation = settingsManager.getGeneralSetting(RestoreLocationSettingKeys.ALTERNATE_LOCATION)
        val destUserHome = userHomeService.resolve()
        // Only an explicit false turns the filter off; any other result, including null, leaves it
        // enabled.
        val osMetadataFilterEnabled =
            settingsManager.getGeneralSetting(RestoreLocationSettingKeys.OS_METADATA_FILTER_ENABLED) != false

        return RestoreLocationSettings(
            sourceUserHome = sourceUserHome,
            destUserHome = destUserHome,
            alternateLocation = alternateLocation,
            osMetadataFilterEnabled = osMetadataFilterEnabled,
        )
    }
}
