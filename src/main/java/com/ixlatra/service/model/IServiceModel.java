/*
 * Gives the parts of the one service model to platform services. Each getter returns a live part,
 * so changes show at once in memory. isAuthorized reads the model's kept login flag.
 */
package com.ixlatra.service.model;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.service.IPlatformService;

/**
 * Bound to ServiceModelService in PlatformModule. It answers from the same model as
 * {@code CPService.getModel()}; changes are kept only once {@link #save()} is called.
 */
public interface IServiceModel extends IPlatformService {
    AppState getAppState();

    SocialNetworkModel getSocialNetworkModel();

    ReplaceDeviceModel getReplaceDeviceModel();

    AlertModel getAlerts();

    PeerNetwork getPeerNetwork();

    boolean isAuthorized();

    /**
     * Writes the model to storage.
     */
    void save();
}
