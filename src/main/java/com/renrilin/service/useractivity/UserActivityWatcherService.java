/*
 * getImpl names UserActivityWatcherServiceImpl as the class to create for this Guava Service
 * interface.
 */
package com.renrilin.service.useractivity;

import com.google.common.util.concurrent.Service;

/** The authorized tier's user-activity watcher. */
public interface UserActivityWatcherService extends Service {

    static Class<? extends UserActivityWatcherService> getImpl() {
        return UserActivityWatcherServiceImpl.class;
    }
}
