/*
 * A copy-on-write map of alerts keyed by guid. Writers run under the object's lock, build a
 * changed copy and then publish it through a volatile field. Readers therefore always see a whole
 * map without taking the lock. The new-alert flag is set when an unknown guid is added and cleared
 * by the UI. The map is saved with the service model.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.Alert;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The alerts the UI shows, one per guid, in the order they were added, and whether one was added
 * since the UI last read them.
 */
public class AlertModel extends Model {
    private static final long serialVersionUID = 1L;

    /**
     * The map is never changed in place after it is published; every change replaces it with a new
     * LinkedHashMap. Replacing an alert keeps its original position in the order.
     */
    private volatile Map<String, Alert> alerts = new LinkedHashMap<>();
    private volatile boolean newAlert;

    /**
     * Adds the alert, replacing the one with its guid. True when that changed the alerts; an alert
     * that was not there yet is also marked new.
     */
    public synchronized boolean addReplace(Alert alert) {
        // The change is made on a copy, so a reader holding the old map never sees it
        // half-changed.
        final Map<String, Alert> copy = new LinkedHashMap<>(alerts);
        final Alert previous = copy.put(alert.getGuid(), alert);
        alerts = copy;
        if (previous == null) {
            newAlert = true;
            return true;
        }
        // An alert that equals the one it replaces reports no change. In that case the map still
        // holds the new instance, and the new flag is left as it was.
        return !previous.equals(alert);
    }

    /**
     * True when an alert with this guid was there.
     */
    public synchronized boolean remove(String guid) {
        // An unknown guid returns without copying the map. Removing an alert never clears the new
        // flag.
        if (!alerts.containsKey(guid)) {
            return false;
        }
        final Map<String, Alert> copy = new LinkedHashMap<>(alerts);
        copy.remove(guid);
        alerts = copy;
        return true;
    }

    /**
     * The UI has read the alerts.
     */
    public void clearNewAlert() {
        // Not synchronized: a concurrent addReplace of a new guid can set the flag again right
        // after this clears it.
        newAlert = false;
    }

    @Override
    public String toString() {
        return "AlertModel[alerts=" + alerts.keySet() + ", newAlert=" + newAlert + "]";
    }
}
