/*
 * The one translation call, which RestoreLocationTranslatorImpl implements with CrossOsPathMapper.
 */
package com.renrilin.backup.handler

/** Translates a backed-up path to the place it is restored to on this computer. */
interface RestoreLocationTranslator {
    fun translate(ctx: RestoreTranslationContext): RestoreTranslationResult
}
