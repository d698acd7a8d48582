package com.renrilin.service.proxy;

import com.google.inject.AbstractModule;

/** The universal tier's proxy module; it binds nothing of its own. */
public class ProxyModule extends AbstractModule {
}
