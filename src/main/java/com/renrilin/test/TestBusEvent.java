package com.renrilin.test;

/** An event that code posts on a {@link TestBus} for tests to observe. */
public interface TestBusEvent {
}
