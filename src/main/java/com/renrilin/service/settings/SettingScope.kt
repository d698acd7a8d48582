/*
 * Constant names are saved as text in kept settings, so renaming one stops those settings from
 * being read.
 */
package com.renrilin.service.settings

/** Where a setting's value applies: to the whole device, or to one backup set. */
enum class SettingScope {
    GENERAL,
    BACKUP_SET
}
