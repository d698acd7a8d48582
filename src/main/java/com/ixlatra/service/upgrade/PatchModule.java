package com.ixlatra.service.upgrade;

import com.google.inject.AbstractModule;

/** The platform tier's module for upgrade patches; it binds nothing of its own. */
public class PatchModule extends AbstractModule {
}
