/*
 * Lists the file-system roots as Volumes; on Windows it keeps only the roots that the native
 * GetDriveType call reports as fixed drives.
 */
package com.renrilin.os;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The roots of the file system.
 */
public class RootPathsUtility {

    /**
     * The fixed volumes: on Windows the drives that are neither removable nor remote, elsewhere the file-system
     * root.
     */
    public Collection<Volume> getFixedRootFiles() {
        final boolean windows = SystemProperties.isOs(Os.Windows);
        final List<Volume> volumes = new ArrayList<>();
        for (File root : File.listRoots()) {
            // The OS test comes first and short-circuits, so the native library is called only on
            // Windows, where every type other than DRIVE_FIXED, such as removable or network
            // drives, is dropped.
            if (!windows || Kernel32.INSTANCE.GetDriveType(root.getPath()) == WinBase.DRIVE_FIXED) {
                volumes.add(new Volume(root));
            }
        }
        return volumes;
    }
}
