/*
 * Makes the runtime passed to the constructor injectable as IClientRuntimeService for the tier and
 * its child injectors.
 */
package com.renrilin.service;

/** The universal tier, a child of the platform tier; it makes the app's runtime injectable. */
public abstract class AbstractUniversalModule extends AbstractServiceModule {
    private final IClientRuntimeService runtime;

    protected AbstractUniversalModule(IClientRuntimeService runtime) {
        this.runtime = runtime;
    }

    @Override
    protected void configure() {
        // With toInstance, the injector never constructs the runtime and always returns the object
        // given here.
        bind(IClientRuntimeService.class).toInstance(runtime);
    }
}
