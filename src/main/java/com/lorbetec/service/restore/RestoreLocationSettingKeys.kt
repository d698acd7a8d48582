/*
 * Declares the setting keys the restore location resolver reads: the source user home, an
 * alternate restore location, and a flag for OS metadata filtering, each with a default.
 */
package com.lorbetec.service.restore

import com.renrilin.setting.BooleanSetting
import com.renrilin.setting.StringSetting

import kotlin.jvm.JvmField

/**
 * Settings keys for restore location translation.
 */
object RestoreLocationSettingKeys {
    @JvmField
    val SOURCE_USER_HOME = StringSetting("device_migration_source_userHome", "")
    @JvmField
    val ALTERNATE_LOCATION = StringSetting("device_restore_alternateLocation", ":desktop/restored-files")
    @JvmField
    val OS_METADATA_FILTER_ENABLED = BooleanSetting("device_restore_osMetadataFilterEnabled", true)
}
