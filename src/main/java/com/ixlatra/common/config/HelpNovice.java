/*
 * The kinds of one-time help, stored by name in HelpNoviceItem.
 */
package com.ixlatra.common.config;

/**
 * Help shown once to a new user; recorded in the config when it has been shown.
 */
public enum HelpNovice {
    WELCOME
}
