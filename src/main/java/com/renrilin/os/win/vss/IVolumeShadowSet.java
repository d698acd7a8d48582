package com.renrilin.os.win.vss;

import java.io.File;
import java.util.Set;

/**
 * Shadow copies of a set of volumes, taken together at one moment.
 */
public interface IVolumeShadowSet {

    /**
     * Takes the snapshots of the given volumes, by their roots ("C:\"); a set opened before is closed first. May
     * block for long inside Windows.
     *
     * @return whether every volume was snapshotted
     */
    boolean open(Set<String> volumeRoots);

    /** When the snapshots were taken, in ms; 0 while the set is not open. */
    long getTimestamp();

    /** The file as it is in the snapshot, or null when its volume is not in the open set. */
    VolumeShadowFile getVolumeShadowFile(File realFile);

    /** Releases the snapshots. */
    void close();
}
