/*
 * The device kinds a computer can report; there is only one kind.
 */
package com.ixlatra.common;

/** What kind of device a computer is, as it tells the authority at login. */
public enum ComputerType {
    COMPUTER
}
