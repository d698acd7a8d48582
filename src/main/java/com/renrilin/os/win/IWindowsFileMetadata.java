package com.renrilin.os.win;

/** The Windows metadata of files; bound on every OS. */
public interface IWindowsFileMetadata {
}
