package com.ixlatra.service.ui;

/**
 * The UI login monitor that UIController hands to the data key handlers. Nothing reads it yet.
 */
public class LoginMonitor {
}
