package com.ixlatra.service.migration

/**
 * Synchronous introspection of whether USMT restore is currently pending. Defaults to a
 * constant-false stub on OSes where USMT is unavailable.
 */
fun interface UsmtRestorePendingCheck {
    /**
     * Returns true only while a USMT restore is pending on this device.
     */
    fun isRestorePending(): Boolean
}
