/*
 * Keeps at most one pending device-selection record in memory: set builds a fresh record that
 * replaces any earlier one, get reads it, and clear drops it so get returns null until the next
 * set.
 */
package com.lorbetec.service.migration

import com.ixlatra.service.ui.message.LoginRequestMessage
import jakarta.inject.Singleton

/**
 * Holds a pending selection-required state in memory.
 */
@Singleton
class DeviceMigrationSelfServiceState {

    data class PendingSelection(
        val originalLoginRequest: LoginRequestMessage,
        val userToken: String,
        val devices: List<SelfServiceDeviceDto>,
        val candidateComputerGuid: Long,
        val token: String,
    )

    /**
     * With only one slot, a second set overwrites the first record, and every read and write of it
     * goes through a synchronized method.
     */
    @Volatile
    private var pending: PendingSelection? = null

    @Synchronized
    fun set(
        originalLoginRequest: LoginRequestMessage,
        userToken: String,
        devices: List<SelfServiceDeviceDto>,
        candidateComputerGuid: Long,
        token: String,
    ) {
        pending = PendingSelection(
            originalLoginRequest = originalLoginRequest,
            userToken = userToken,
            devices = devices,
            candidateComputerGuid = candidateComputerGuid,
            token = token,
        )
    }

    @Synchronized
    fun get(): PendingSelection? = pending

    @Synchronized
    fun clear() {
        pending = null
    }
}
