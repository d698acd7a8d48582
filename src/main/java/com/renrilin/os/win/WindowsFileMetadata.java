package com.renrilin.os.win;

/** The one {@link IWindowsFileMetadata}. */
public final class WindowsFileMetadata implements IWindowsFileMetadata {
    public static final WindowsFileMetadata INSTANCE = new WindowsFileMetadata();

    private WindowsFileMetadata() { }
}
