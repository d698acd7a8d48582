/*
 * Posts events to a private Guava EventBus named "test". Nothing is ever registered on it, so
 * Guava turns each event into a DeadEvent.
 */
package com.renrilin.test;

import com.google.common.eventbus.EventBus;

/** A bus on which code reports milestones that tests wait for; nothing in the agent listens to it. */
public class TestBus {
    private final EventBus bus = new EventBus("test");

    public void post(TestBusEvent event) {
        bus.post(event);
    }
}
