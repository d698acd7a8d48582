/*
 * Holds one setting's value for a scope, built from either a raw key name or a definition's name,
 * with lock and saved flags.
 */
package com.lorbetec.service.settings

import com.renrilin.service.settings.SettingScope
import com.renrilin.setting.SettingDefinition
import kotlin.ConsistentCopyVisibility
import kotlin.jvm.JvmOverloads
import org.apache.commons.lang3.StringUtils

/**
 * Only keyName, scope and backupSetId take part in equals, hashCode and copy, so two instances
 * with different values or lock states compare equal.
 */
@ConsistentCopyVisibility
data class SettingValue private constructor(
  val keyName: String,
  val scope: SettingScope,
  val backupSetId: Long?
) {
  var value: String? = null
    private set
  var isLocked: Boolean = false
    private set
  /**
   * Publicly writable, unlike value and isLocked; neither constructor sets it, so it starts false.
   */
  var isSaved: Boolean = false

  @JvmOverloads
  constructor(
    keyName: String,
    value: String?,
    scope: SettingScope,
    isLocked: Boolean = false,
    backupSetId: Long? = null
  ) : this(keyName, scope, backupSetId) {
    this.value = value
    this.isLocked = isLocked
  }

  @JvmOverloads
  constructor(
    setting: SettingDefinition<*>,
    value: String?,
    scope: SettingScope,
    isLocked: Boolean = false,
    backupSetId: Long? = null
  ) : this(setting.name, value, scope, isLocked, backupSetId)

  // true when the key name is non-blank and a value is present
  val isValid: Boolean get() = StringUtils.isNotBlank(keyName) && value != null
}
