/*
 * Pairs an empty Guava idle service with a nested holder of four annotated settings for the v3
 * engine's event bus. Each setting's key, default text and description live in its annotations,
 * and every one is flagged requiresRestart.
 */
package com.renrilin.engine.v3;

import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.concurrent.TimeUnit;

/** The authorized tier's v3 backup engine service. */
public class V3PushEngine extends AbstractIdleService implements IAuthorizedService {

    /** The sizes of the v3 engine's event bus, read once when the authorized tier builds it. */
    @PropertyContainer
    public static final class V3EngineEventBus {
        /**
         * Private constructor: the class exists only for its static property fields.
         */
        private V3EngineEventBus() { }

        /**
         * The default "2" is parsed by IntProperty; it starts the bus at half of
         * MAX_THREAD_COUNT's default of 4.
         */
        @Property(name = "v3Engine-eventBus-initThreadCount", defaultValue = "2", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the v3 engine's event bus")
        public static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        /**
         * Keep this at or above INIT_THREAD_COUNT; the defaults are 4 and 2.
         */
        @Property(name = "v3Engine-eventBus-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the v3 engine's event bus")
        public static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * A TimeProperty created in seconds, so the default "60" means one minute of idleness.
         */
        @Property(name = "v3Engine-eventBus-keepAlive", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("How long idle threads of the v3 engine's event bus stay alive")
        public static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Default 8192 entries. The key string in the annotation is the setting's name, so
         * renaming it changes which configured value is read.
         */
        @Property(name = "v3Engine-eventBus-queueSize", defaultValue = "8192", requiresRestart = true)
        @PropertyDescription("Size of the queue of the v3 engine's event bus")
        public static final IntProperty QUEUE_SIZE = IntProperty.create();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
