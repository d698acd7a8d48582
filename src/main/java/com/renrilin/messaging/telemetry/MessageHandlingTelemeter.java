/*
 * Callback that receives each handled message's type, outcome and elapsed milliseconds;
 * noOpTelemeter gives a lambda that ignores all three.
 */
package com.renrilin.messaging.telemetry;

/**
 * Records how messages fared: which type, with what outcome, and how long it took.
 */
public interface MessageHandlingTelemeter {

    void record(String messageType, String outcome, long elapsedMillis);

    /**
     * A telemeter that records nothing.
     */
    static MessageHandlingTelemeter noOpTelemeter() {
        return (messageType, outcome, elapsedMillis) -> {
        };
    }
}
