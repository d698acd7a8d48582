/*
 * Sealed outcome of a USMT archive lookup: Found carries the UsmtFileInfo, and four objects with
 * no payload mark the other outcomes, so a when over this type can match every case exhaustively.
 */
package com.lorbetec.service.migration

sealed interface UsmtArchiveDetectionResult {
    data class Found(val usmtFileInfo: UsmtFileInfo) : UsmtArchiveDetectionResult
    data object MissingDataKey : UsmtArchiveDetectionResult
    data object NoDestinationsConfigured : UsmtArchiveDetectionResult
    data object NoConnectedDestinations : UsmtArchiveDetectionResult
    data object NoUsmtFileFound : UsmtArchiveDetectionResult
}
