package com.renrilin.service.proxy;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The PAC file is read at each request by the REST requester, so this service holds nothing of its own. */
public class ProxyAutoConfigServiceImpl extends AbstractIdleService implements ProxyAutoConfigService, IUniversalService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
