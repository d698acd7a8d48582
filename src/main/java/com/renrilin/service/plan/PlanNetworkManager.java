package com.renrilin.service.plan;

/** The app's plan network manager, handed to the authorized tier. */
public class PlanNetworkManager implements IPlanNetworkManager {
}
