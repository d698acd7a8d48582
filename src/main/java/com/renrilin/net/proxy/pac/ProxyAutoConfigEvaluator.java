package com.renrilin.net.proxy.pac;

import java.net.URI;

/**
 * Runs proxy auto-config (PAC) scripts.
 */
public interface ProxyAutoConfigEvaluator {

    /**
     * Calls the script's {@code FindProxyForURL(url, host)} for the given address.
     *
     * @param pacScript the PAC file's JavaScript
     * @param uri the address about to be requested
     * @return the script's answer, e.g. "DIRECT" or "PROXY proxy.example:8080; DIRECT"
     * @throws ProxyAutoConfigException when the script fails to run or answers anything but a string
     */
    String findProxyForUrl(String pacScript, URI uri) throws ProxyAutoConfigException;
}
