/*
 * Holds one native snapshot set and maps each snapshotted volume root to its shadow copy device
 * path. This lets a file path on that volume be rewritten to the same path inside the shadow copy.
 * open builds the set in a fixed order: create, add volumes, snapshot, then read device paths. It
 * keeps the set only when every step works, and close releases it. open, close and lookups share
 * the object's lock, while the timestamp is volatile so it can be read without the lock.
 */
package com.renrilin.os.win.vss;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A shadow set over a native snapshot set: the device path of each volume's shadow copy stands in for the
 * volume's root.
 */
final class VolumeShadowSet implements IVolumeShadowSet {
    private static final Logger log = LoggerFactory.getLogger(VolumeShadowSet.class, " VSS::");
    private static final int DEVICE_PATH_BUFFER_LENGTH = 1024;

    private final IVssApi api;
    /**
     * Keys are upper-cased roots such as "C:\", which matches the first three characters of an
     * upper-cased absolute path.
     */
    private final Map<String, String> devicesByVolumeRoot = new HashMap<>();
    /**
     * Non-null only while the set is open. The native handle is owned here and released either by
     * close or by a failed open.
     */
    private Pointer snapshotSet;
    private volatile long timestamp;

    VolumeShadowSet(IVssApi api) {
        this.api = api;
    }

    @Override
    public synchronized boolean open(Set<String> volumeRoots) {
        // Any earlier set is released first, so an open that fails leaves the object closed rather
        // than holding the previous snapshot.
        close();
        if (volumeRoots.isEmpty()) {
            log.debug("No volumes to snapshot");
            return false;
        }
        final Pointer set = api.VssCreateSnapshotSet();
        if (set == null) {
            log.warn("Unable to create a snapshot set");
            return false;
        }
        boolean opened = false;
        // Every early return, and any exception before opened is set, reaches the finally block.
        // That block drops partial device entries and releases the native set.
        try {
            for (String root : volumeRoots) {
                if (!api.VssAddVolumeToSnapshotSet(set, new WString(root))) {
                    log.warn("Unable to add volume {} to the snapshot set", root);
                    return false;
                }
            }
            // Taken before the snapshot, so a file changed while it is made counts as newer than the snapshot.
            final long takenAt = Time.getNowInMillis();
            if (!api.VssDoSnapshotSet(set)) {
                log.warn("Unable to snapshot volumes {}", volumeRoots);
                return false;
            }
            // One buffer is reused for every volume, and only the first length characters are read
            // back, so leftovers from a longer earlier path are never seen.
            final char[] buffer = new char[DEVICE_PATH_BUFFER_LENGTH];
            for (String root : volumeRoots) {
                final int length = api.VssGetSnapshotDevicePath(set, new WString(root), buffer, buffer.length);
                if (length < 0) {
                    log.warn("No shadow copy device for volume {}", root);
                    return false;
                }
                // Stored under the upper-cased root, so "c:\" and "C:\" find the same device.
                devicesByVolumeRoot.put(root.toUpperCase(Locale.ROOT), new String(buffer, 0, length));
            }
            snapshotSet = set;
            timestamp = takenAt;
            opened = true;
            log.info("Snapshotted volumes {}", devicesByVolumeRoot);
            return true;
        } finally {
            if (!opened) {
                devicesByVolumeRoot.clear();
                api.VssReleaseSnapshotSet(set);
            }
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public synchronized VolumeShadowFile getVolumeShadowFile(File realFile) {
        final String path = realFile.getAbsolutePath();
        // A path shorter than a root such as "C:\" cannot name a volume.
        if (path.length() < 3) {
            return null;
        }
        final String device = devicesByVolumeRoot.get(path.substring(0, 3).toUpperCase(Locale.ROOT));
        if (device == null) {
            return null;
        }
        // For example, C:\Users\a.txt with device \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy3
        // becomes that device, a backslash, and then Users\a.txt.
        return new VolumeShadowFile(realFile, new File(device + "\\" + path.substring(3)));
    }

    @Override
    public synchronized void close() {
        // Does nothing when the set is not open, so it can be called repeatedly, as open itself
        // does.
        if (snapshotSet != null) {
            api.VssReleaseSnapshotSet(snapshotSet);
            snapshotSet = null;
            devicesByVolumeRoot.clear();
            timestamp = 0;
        }
    }
}
