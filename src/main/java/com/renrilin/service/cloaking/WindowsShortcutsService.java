package com.renrilin.service.cloaking;

/** The Windows shortcuts of the agent; the platform module makes it on Windows only. */
public class WindowsShortcutsService {
}
