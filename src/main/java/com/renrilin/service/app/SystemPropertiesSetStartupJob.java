/*
 * A startup job that sets nothing when run, because the system properties are applied elsewhere.
 */
package com.renrilin.service.app;

/** A platform startup job; the UDB applies its stored system properties itself when it starts. */
public class SystemPropertiesSetStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
