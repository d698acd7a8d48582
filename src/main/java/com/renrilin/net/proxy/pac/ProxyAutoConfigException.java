/*
 * Checked exception for PAC script failures, optionally carrying the underlying cause.
 */
package com.renrilin.net.proxy.pac;

/**
 * A PAC script could not be run or gave no usable answer.
 */
public class ProxyAutoConfigException extends Exception {

    public ProxyAutoConfigException(String message) {
        super(message);
    }

    public ProxyAutoConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
