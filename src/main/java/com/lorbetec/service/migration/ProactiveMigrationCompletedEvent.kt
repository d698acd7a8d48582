package com.lorbetec.service.migration

/**
 * Posted on the event bus once this device has taken over the source device of a migration; the
 * post-migration work (metadata, restores, file selections) runs on it.
 */
data class ProactiveMigrationCompletedEvent(val deviceMigrationGuid: String)
