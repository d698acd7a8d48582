package com.lorbetec.service.userhome

import com.ixlatra.service.IServiceConfig
import com.renrilin.config.ConfigItem
import com.renrilin.io.FileUtility
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.ICPNative
import com.renrilin.service.storage.UniversalStorageService
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.AgentPaths
import com.google.inject.Singleton
import jakarta.inject.Inject
import kotlin.jvm.JvmOverloads
import org.apache.commons.lang3.StringUtils

/**
 * Resolves and applies the engine's userHome.
 *
 * Normal installs:  userHome = agentPaths.userHome.
 * Root installs:    userHome = detectedUserHome persisted in universal storage,
 *                              falling back to cp_native.getActiveConsoleUserHome().
 */
@Singleton
class UserHomeService @Inject constructor(
  private val serviceConfig: IServiceConfig,
  private val systemPropertiesService: SystemPropertiesService,
  private val agentPaths: AgentPaths,
  private val cpNative: ICPNative,
  private val universalStorageService: UniversalStorageService,
) {
  private val log: Logger = LoggerFactory.getLogger<UserHomeService>()

  /**
   * Returns the path the engine should use as userHome for this install, or null if unresolvable.
   */
  fun resolve(): String? {
    val resolved = resolveRaw()
    if (resolved == null) return null
    return FileUtility.fixSeparators(resolved)
  }

  private fun resolveRaw(): String? {
    // Only root installs need detection; other installs always take the agent path.
    if (!systemPropertiesService.isRootInstall) {
      return agentPaths.userHome.toString()
    }
    // A blank stored value counts as absent, so the console user home is tried next.
    val storedValue: String? = universalStorageService.getPropertyString(DEPLOYMENT_DETECTED_USER_HOME_KEY).orElse(null)
    if (StringUtils.isNotBlank(storedValue)) {
      return storedValue
    }

    val fallback: String? = cpNative.getActiveConsoleUserHome().orElse(null)
    if (StringUtils.isNotBlank(fallback)) return fallback

    log.warn("No deployment detection result or console user home available for root install; leaving userHome unresolved")
    return null
  }

  /**
   * Applies the given userHome value to the engine config and saves it. When swapBackupSetPaths is false, the new value
   * is set without applying the path change.
   */
  @JvmOverloads
  fun apply(newUserHome: String, swapBackupSetPaths: Boolean = true) {
    applyInternal(newUserHome, true, swapBackupSetPaths)
  }

  /**
   * save is false only from ensureResolved, which leaves writing the config to its caller.
   */
  private fun applyInternal(newUserHome: String, save: Boolean, swapBackupSetPaths: Boolean = true) {
    val config = serviceConfig.getConfig()
    val prev: String? = config.userHome.value
    // An empty previous value has no backup-set paths to swap, so the value is forced in even if
    // the item is locked.
    if (StringUtils.isBlank(prev)) {
      // Initial setting of userHome, do not apply the change in userHome, rather just force the new value and move on
      setUserHomeOverridingLock(config.userHome, newUserHome)
      log.info("Set userHome to {}", newUserHome)
    } else if (prev == newUserHome) {
      log.debug("userHome already set to {}, no change", newUserHome)
      return
    } else if (swapBackupSetPaths) {
      // DO apply the change
      config.applyUserHomeChange(newUserHome, prev, true)
      log.info("Changed userHome from {} to {}", prev, newUserHome)
    } else {
      // Do not apply the change in userHome, just set the value and move on
      setUserHomeOverridingLock(config.userHome, newUserHome)
      log.info("Changed userHome from {} to {} (backup-set path swap skipped)", prev, newUserHome)
    }
    if (save) {
      serviceConfig.saveConfig()
    }
  }

  /**
   * Overwrites the value of the supplied userHome config item even if it is locked, while preserving the initial lock state.
   */
  private fun setUserHomeOverridingLock(item: ConfigItem<String>, newValue: String) {
    // The lock is lifted only for this write. Restoring the prior state keeps a locked item locked
    // afterwards.
    val wasLocked = item.isLocked()
    item.isLocked = false
    item.setValue(newValue)
    item.isLocked = wasLocked
  }

  fun ensureResolved() {
    val config = serviceConfig.getConfig()
    val current: String? = config.userHome.value
    if (StringUtils.isNotBlank(current)) {
      log.debug("userHome already resolved to {}", current)
      return
    }
    val resolved = this.resolve()
    if (resolved == null) {
      log.warn("userHome could not be resolved; leaving it unset")
      return
    }
    // Only reached when userHome is blank, so this always takes the initial-set branch and never
    // swaps paths.
    applyInternal(resolved, save = false)
  }

  companion object {
    const val DEPLOYMENT_DETECTED_USER_HOME_KEY = "deployment-detectedUserHome"
  }
}
