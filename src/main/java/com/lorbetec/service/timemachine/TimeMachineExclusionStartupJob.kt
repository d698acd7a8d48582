/*
 * Runnable startup job whose run body is empty, so invoking it has no effect.
 */
package com.lorbetec.service.timemachine

/**
 * A platform startup job about macOS Time Machine; it is registered on every OS and does nothing elsewhere.
 */
class TimeMachineExclusionStartupJob : Runnable {
    override fun run() {
    }
}
