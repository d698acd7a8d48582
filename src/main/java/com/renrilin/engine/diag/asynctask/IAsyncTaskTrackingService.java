package com.renrilin.engine.diag.asynctask;

/** Tracks the engine's asynchronous tasks. */
public interface IAsyncTaskTrackingService {
}
