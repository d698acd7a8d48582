package com.renrilin.service.plan;

/** Manages the network of backup plans; the app hands it to the authorized tier. */
public interface IPlanNetworkManager {
}
