/*
 * A startup job Runnable whose run leaves the config untouched and returns at once.
 */
package com.renrilin.service.peer;

/** A platform startup job; the authority address comes from the service config as it is. */
public class AddAuthorityToConfigStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
