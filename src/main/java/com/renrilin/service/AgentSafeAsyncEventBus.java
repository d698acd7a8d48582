/*
 * An asynchronous Guava event bus that hands each subscriber call to the given executor. Its
 * exception handler and its post override make sure that neither a failing subscriber nor a
 * refused task propagates to the code that posted the event.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.eventbus.AsyncEventBus;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * An event bus that delivers on its executor's threads; a subscriber's exception, or an event the full executor
 * rejects, is logged instead of reaching the poster.
 */
public class AgentSafeAsyncEventBus extends AsyncEventBus {
    private static final Logger log = LoggerFactory.getLogger(AgentSafeAsyncEventBus.class);

    public AgentSafeAsyncEventBus(Executor executor) {
        // The handler logs the subscriber's class and method name and the event, with the
        // exception passed last so it is logged as the cause. A failing subscriber does not stop
        // delivery to the other subscribers.
        super(executor, (exception, context) -> log.warn("Event subscriber failed. subscriber={}.{} event={}",
                context.getSubscriber().getClass().getName(), context.getSubscriberMethod().getName(),
                context.getEvent(), exception));
    }

    @Override
    public void post(Object event) {
        try {
            // If the executor refuses the delivery task, for example because its bounded queue is
            // full, the event is dropped and logged instead of the exception being thrown at the
            // poster.
            super.post(event);
        } catch (RejectedExecutionException e) {
            log.warn("Event dropped, the event bus is full. event={}", event, e);
        }
    }
}
