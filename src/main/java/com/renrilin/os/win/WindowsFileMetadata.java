/*
 * Reads one string field of a Windows file's version resource through the Version API. It sizes
 * the resource, copies it into native memory, and finds the first language and code page pair in
 * the translation table. It then looks up the field in that pair's string table. Every failure,
 * including running on a system other than Windows, becomes an IOException, so callers handle only
 * one kind of error.
 */
package com.renrilin.os.win;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

/** The one {@link IWindowsFileMetadata}: it reads the version resource of a file through the Windows API. */
public final class WindowsFileMetadata implements IWindowsFileMetadata {
    public static final WindowsFileMetadata INSTANCE = new WindowsFileMetadata();

    private WindowsFileMetadata() { }

    /**
     * Reads the field from the string table of the file's first language and code page.
     */
    @Override
    public String getFileMetadataInformation(String path, FileInformationKey key) throws IOException {
        if (!SystemProperties.isOs(Os.Windows)) {
            throw new IOException("File version information is read on Windows only");
        }
        // The handle argument receives a value that is never read. A size of zero means there is
        // nothing to copy, and the next check turns that into an exception.
        int size = Version.INSTANCE.GetFileVersionInfoSize(path, new IntByReference());
        if (size == 0) {
            throw new IOException("No version information in " + path);
        }
        Memory block = new Memory(size);
        if (!Version.INSTANCE.GetFileVersionInfo(path, 0, size, block)) {
            throw new IOException("Unable to read the version information of " + path);
        }
        PointerByReference value = new PointerByReference();
        IntByReference length = new IntByReference();
        // Each translation entry is two 16-bit values, language then code page. Fewer than 4 bytes
        // therefore means not even one pair is present.
        if (!Version.INSTANCE.VerQueryValue(block, "\\VarFileInfo\\Translation", value, length) || length.getValue() < 4) {
            throw new IOException("No language in the version information of " + path);
        }
        Pointer translation = value.getValue();
        // The & 0xffff stops a value such as 0x8000 from sign-extending to ffff8000. For example,
        // a first pair of 0x0409 and 0x04b0 gives \StringFileInfo\040904b0\ followed by the key's
        // constant name.
        String subBlock = String.format("\\StringFileInfo\\%04x%04x\\%s",
                translation.getShort(0) & 0xffff, translation.getShort(2) & 0xffff, key.name());
        if (!Version.INSTANCE.VerQueryValue(block, subBlock, value, length) || length.getValue() == 0) {
            throw new IOException("No " + key + " in the version information of " + path);
        }
        // The pointer leads into block, and the value is read as a NUL-terminated UTF-16 string
        // while block is still referenced.
        return value.getValue().getWideString(0);
    }
}
