/*
 * Declares tunable settings as static typed property handles, grouped into nested holder classes
 * for the event bus executor, the service scheduled and message executors, migration, and the HTTP
 * server. Each handle is created without arguments, so its key, default and description are
 * carried only by the annotations on its field. Callers read values through the handle, as
 * PlatformModule does when it builds the event bus pool.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * Holds no state and cannot be instantiated; it only namespaces the nested groups.
 */
public final class CpsProperty {
    private CpsProperty() { }

    @PropertyContainer
    public static final class EventBus {
        private EventBus() { }

        /**
         * Read when the event bus executor is built, as its core size; because the default equals
         * the default maximum of 4, the pool stays at a fixed four threads.
         */
        @Property(name = "eventBus-initThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the event bus executor")
        public static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "eventBus-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the event bus executor")
        public static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * Read in seconds; the event bus executor also lets core threads time out, so this must
         * stay above zero or building the executor throws.
         */
        @Property(name = "eventBus-keepAlive", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the event bus executor")
        public static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Sets the capacity of the bounded queue; once the queue is full and the pool is at its
         * maximum, further events are rejected. It must be at least 1.
         */
        @Property(name = "eventBus-queueSize", defaultValue = "8192", requiresRestart = true)
        @PropertyDescription("Size of queue used by the event bus executor")
        public static final IntProperty QUEUE_SIZE = IntProperty.create();
    }

    @PropertyContainer
    public static final class ServiceExecutors {
        private ServiceExecutors() { }

        @Property(name = "serviceScheduledExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the scheduled service executor")
        public static final IntProperty SCHEDULED_INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "serviceMessageExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the message service executor")
        public static final IntProperty MSG_INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "serviceMessageExecutor-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the message service executor")
        public static final IntProperty MSG_MAX_THREAD_COUNT = IntProperty.create();

        @Property(name = "serviceMessageExecutor-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the message service executor")
        public static final TimeProperty MSG_KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);
    }

    @PropertyContainer
    public static final class Migration {
        private Migration() {
        }

        /**
         * The only setting in this class not marked as needing a restart to apply.
         */
        @Property(name = "c42.migration.numLocalBackupsToKeep", defaultValue = "1", requiresRestart = false)
        @PropertyDescription("The maximum number of MIG files we keep locally")
        public static final IntProperty NUM_LOCAL_BACKUPS_TO_KEEP = IntProperty.create();
    }

    @PropertyContainer
    public static final class HttpServer {
        private HttpServer() { }

        @Property(name = "httpServer-disabled", defaultValue = "false", requiresRestart = true)
        @PropertyDescription("Whether or not the http server is disabled")
        public static final BooleanProperty DISABLED = BooleanProperty.create();
    }
}
