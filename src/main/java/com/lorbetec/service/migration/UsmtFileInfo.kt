/*
 * Holds one file's USMT restore details: restore path, backup set, source timestamp and byte
 * count.
 */
package com.lorbetec.service.migration

import com.renrilin.io.path.RestorePath

data class UsmtFileInfo(
    val destinationGuid: Long,
    val restorePath: RestorePath,
    val backupSetId: Long?,
    val sourceLastModified: Long,
    val numBytesToRestore: Long
)
