package com.renrilin.service.proxy;

import com.google.common.util.concurrent.Service;

/** The universal tier's service around the proxy auto-config (PAC) file that outbound REST requests use. */
public interface ProxyAutoConfigService extends Service {
}
