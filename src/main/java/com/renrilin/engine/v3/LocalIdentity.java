/*
 * Holds the social network model it was built with, fixed for the object's life.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.SocialNetworkModel;

/** This device as the v3 engine knows it, from the current social network. */
public class LocalIdentity {
    private final SocialNetworkModel socialNetwork;

    public LocalIdentity(SocialNetworkModel socialNetwork) {
        this.socialNetwork = socialNetwork;
    }
}
