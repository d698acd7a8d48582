/*
 * Guice module that wires USMT migration types: the factory interface maps to its USMT
 * implementation, two helper classes bind to themselves, and an import executor is provided.
 */
package com.lorbetec.service.migration

import com.ixlatra.service.migration.IUsmtFactory
import com.ixlatra.service.migration.USMT
import com.ixlatra.service.migration.USMTFileManipulationTools
import com.renrilin.os.win.detect.WinUserInformationUtility
import com.google.inject.AbstractModule
import com.google.inject.Provides
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UsmtModule: AbstractModule() {
    override fun configure() {
        bind(IUsmtFactory::class.java).to(USMT.UsmtFactory::class.java)
        bind(WinUserInformationUtility::class.java)
        bind(USMTFileManipulationTools::class.java)
    }

    @Provides
    fun provideUsmtImportExecutor(): ExecutorService {
        // One worker thread runs queued imports strictly one at a time, in submission order.
        return Executors.newSingleThreadExecutor { r -> Thread(r, "automated-usmt-import") }
    }
}
