/*
 * A startup job whose run method does nothing, so adding it changes no locale setting.
 */
package com.renrilin.service.app;

/** A platform startup job about the UI locale; the agent runs in the JVM's default locale. */
public class LocaleStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
