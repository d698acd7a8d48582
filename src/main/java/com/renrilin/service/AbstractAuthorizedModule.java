/*
 * Registers the authorized tier's scope and collects the message agent classes that the peer layer
 * reads after the module is configured.
 */
package com.renrilin.service;

import com.google.inject.Scopes;

import java.util.ArrayList;
import java.util.List;

/**
 * The authorized tier, a child of the universal tier that lives for one authorized session: {@link AuthScope}
 * is a singleton within it. Its message agents are listed for the peer layer.
 */
public abstract class AbstractAuthorizedModule extends AbstractServiceModule {
    /**
     * Agents are kept in the order they were added, and a class added twice appears twice, unlike
     * services.
     */
    private final List<Class<?>> agents = new ArrayList<>();

    @Override
    protected void configure() {
        // Binding AuthScope to the singleton scope gives each @AuthScope class one instance per
        // injector built from this module, so a new session's injector makes new ones.
        bindScope(AuthScope.class, Scopes.SINGLETON);
    }

    protected void addAgent(Class<?> agent) {
        agents.add(agent);
    }

    public List<Class<?>> getAgents() {
        return agents;
    }
}
