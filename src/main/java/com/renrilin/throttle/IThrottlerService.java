package com.renrilin.throttle;

/** Throttles backup work. */
public interface IThrottlerService {
}
