/*
 * Registers Guice bindings: USMTArgumentsBuilder is created eagerly, and the
 * UsmtRestorePendingCheck implementation is chosen once, at configuration time, from OS support.
 */
package com.ixlatra.service.migration

import com.lorbetec.service.migration.DeviceMigrationUsmtRestoreService
import com.google.inject.AbstractModule

class MigrationModule : AbstractModule() {
    override fun configure() {
        super.configure()
        bind(USMTArgumentsBuilder::class.java).asEagerSingleton()
        bindUsmtRestorePendingCheck()
    }

    private fun bindUsmtRestorePendingCheck() {
        if (DeviceMigrationUsmtRestoreService.isSupportedOs()) {
            bind(UsmtRestorePendingCheck::class.java).to(DeviceMigrationUsmtRestoreService::class.java)
        } else {
            // On an unsupported OS, this lambda makes every restore-pending query report false.
            bind(UsmtRestorePendingCheck::class.java).toInstance { false }
        }
    }
}
