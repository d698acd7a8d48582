package com.renrilin.event;

/**
 * The registration of a listener, with which it is removed again.
 */
public interface IListener {
}
