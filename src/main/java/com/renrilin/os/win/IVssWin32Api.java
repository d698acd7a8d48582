package com.renrilin.os.win;

import com.sun.jna.Library;

/**
 * The Volume Shadow Copy functions of the Windows native library. Their declarations come with the
 * VSS layer.
 */
public interface IVssWin32Api extends Library {
}
