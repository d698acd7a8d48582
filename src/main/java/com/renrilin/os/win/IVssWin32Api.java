package com.renrilin.os.win;

import com.renrilin.os.win.vss.IVssApi;
import com.sun.jna.Library;

/**
 * The Volume Shadow Copy functions of the Windows native library, as {@link IVssApi} declares them.
 */
public interface IVssWin32Api extends IVssApi, Library {
}
