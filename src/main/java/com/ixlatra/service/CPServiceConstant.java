/*
 * Holds the shared application base names and the two authority selector endpoints, one for
 * production and one for development.
 */
package com.ixlatra.service;

public interface CPServiceConstant {
    String C42_APP_BASE_NAME = "BackupAgent";
    String C42_APP_DATA_BASE_NAME = "BackupAgent";

    String AUTHORITY_SELECTOR_API_URL = "https://license-server.license-prod.backupagent.example/api/authority";
    String AUTHORITY_SELECTOR_API_URL_FOR_DEV = "https://license.dev.backupagent.example:5280/api/authority";

}
