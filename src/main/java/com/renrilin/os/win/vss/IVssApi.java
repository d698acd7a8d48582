package com.renrilin.os.win.vss;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * The Volume Shadow Copy functions of the agent's Windows native library, under their exported names. A snapshot
 * set is a native handle: created empty, given its volumes by their roots ("C:\"), snapshotted, then released,
 * which deletes its shadow copies.
 */
public interface IVssApi {

    /** True when this process may use the Volume Shadow Copy Service. */
    boolean VssIsAvailable();

    /** Deletes the shadow copies that snapshot sets of an earlier run left behind. */
    void VssDeleteOrphanedSnapshots();

    /** A new, empty snapshot set; null on failure. */
    Pointer VssCreateSnapshotSet();

    /** Adds a volume to a set that is not snapshotted yet; false on failure. */
    boolean VssAddVolumeToSnapshotSet(Pointer snapshotSet, WString volumeRoot);

    /** Takes the snapshots of the set's volumes and waits until they are done; false on failure. */
    boolean VssDoSnapshotSet(Pointer snapshotSet);

    /**
     * Writes the shadow copy device path of a volume of a snapshotted set (such as
     * {@code \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy3}) into the buffer.
     *
     * @return the path's length, or -1 when the volume is not in the set or the buffer is too small
     */
    int VssGetSnapshotDevicePath(Pointer snapshotSet, WString volumeRoot, char[] buffer, int bufferLength);

    /** Deletes the set's shadow copies and frees the handle. */
    void VssReleaseSnapshotSet(Pointer snapshotSet);
}
