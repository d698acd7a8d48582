package com.renrilin.javaoptions;

/** The platform tier's updater of the JVM options the agent starts with; the platform module makes it eagerly. */
public class JavaOptionUpdater {
}
