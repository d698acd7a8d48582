package com.renrilin.service.storage;

import com.google.common.util.concurrent.Service;

/**
 * The authorized tier's local storage, as the tier registers it.
 */
public interface IAuthorizedStorageService extends Service {
}
