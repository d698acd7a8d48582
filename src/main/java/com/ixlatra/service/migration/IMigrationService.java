package com.ixlatra.service.migration;

/** The authorized tier's migration service, as its module registers it. */
public interface IMigrationService {
}
