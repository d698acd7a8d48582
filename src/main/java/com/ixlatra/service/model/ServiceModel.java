/*
 * Holds the saved service state (the login flags, the migration timestamp and the parts) next to
 * state that lives only for this run. A login calls setAuthorized, and a deauthorize clears the
 * flags and the social network. Gson writes only the non-transient fields. After a read, restore
 * copies them into this instance, which keeps its saver and peer network. Changes are not saved
 * until save runs the saver.
 */
package com.ixlatra.service.model;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.utils.Time;

/**
 * The app's model: whether this device is authorized, the app state, the social network, the alerts
 * and the replace-device state. There is one, owned by {@link ServiceModelService}, which keeps it
 * in the UDB; {@link #save()} writes it there.
 */
public class ServiceModel {
    private volatile boolean authorized;
    private volatile boolean secureDataKeyUpdateRequired;
    private volatile Long migrationLatestStoredFileTimestamp;
    private volatile AppState appState = new AppState();
    private volatile SocialNetworkModel social = new SocialNetworkModel();
    private volatile AlertModel alerts = new AlertModel();
    private volatile ReplaceDeviceModel replaceDevice = new ReplaceDeviceModel();

    /** A login succeeded since the app started; not kept. */
    private transient volatile boolean authenticated;
    /**
     * The supplier asks for the social part each time it is used, so the network follows the part
     * even after restore replaces it.
     */
    private final transient PeerNetwork peerNetwork = new PeerNetwork(() -> getSocial().getCPC());
    /**
     * Runs the owning service's save. It is transient so that it never goes into the JSON.
     */
    private final transient Runnable saver;

    ServiceModel(Runnable saver) {
        this.saver = saver;
    }

    /**
     * Takes over the kept state read back from storage; a part missing there stays as it is.
     */
    void restore(ServiceModel stored) {
        // The copy read from storage does not have this instance's transient saver and peer
        // network. So only the kept fields are taken over, into this instance.
        authorized = stored.authorized;
        secureDataKeyUpdateRequired = stored.secureDataKeyUpdateRequired;
        migrationLatestStoredFileTimestamp = stored.migrationLatestStoredFileTimestamp;
        // Parts are replaced, not merged: a caller still holding a reference to an old part, and
        // any observers on it, no longer affect the model.
        if (stored.appState != null) {
            appState = stored.appState;
        }
        if (stored.social != null) {
            social = stored.social;
        }
        if (stored.alerts != null) {
            alerts = stored.alerts;
        }
        if (stored.replaceDevice != null) {
            replaceDevice = stored.replaceDevice;
        }
    }

    /**
     * Drops what belonged to the authorized device: it is no longer authorized and the social
     * network keeps only this computer and the authority.
     */
    void deauthorize() {
        authorized = false;
        authenticated = false;
        secureDataKeyUpdateRequired = false;
        // The app state is not reset, so the last authorized time and the reauthorize settings
        // survive a deauthorize.
        social.clear();
    }

    /**
     * True from a successful login until a deauthorize, across restarts.
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Set true on each successful login, which also authenticates this run and records the time;
     * false drops both.
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
        // Unlike authorized, authenticated is transient, so after a restart it is false until the
        // next successful login.
        this.authenticated = authorized;
        // A call with false leaves the last authorized time as it was.
        if (authorized) {
            appState.setLastAuthorizedTime(Time.getNowInMillis());
        }
    }

    /**
     * True once a login succeeded since the app started.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * An authorized device asks to be authorized again, with its login key, at start and on the
     * reauthorize interval.
     */
    public boolean isReauthorize() {
        // Reads the same kept flag as isAuthorized, so after a restart a device that was
        // authorized asks again even though it is not yet authenticated.
        return authorized;
    }

    public boolean isSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public void setSecureDataKeyUpdateRequired(boolean secureDataKeyUpdateRequired) {
        this.secureDataKeyUpdateRequired = secureDataKeyUpdateRequired;
    }

    /**
     * The newest USMT config file time the authority sent, or null when none was stored.
     */
    public Long getMigrationLatestStoredFileTimestamp() {
        return migrationLatestStoredFileTimestamp;
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public ReplaceDeviceModel getReplaceDeviceModel() {
        return replaceDevice;
    }

    public PeerNetwork getPeerNetwork() {
        return peerNetwork;
    }

    public void save() {
        // Hands off to ServiceModelService.save, which writes the whole model as JSON under its
        // write lock.
        saver.run();
    }

    @Override
    public String toString() {
        return "ServiceModel[authorized=" + authorized + ", authenticated=" + authenticated
            + ", secureDataKeyUpdateRequired=" + secureDataKeyUpdateRequired
            + ", migrationLatestStoredFileTimestamp=" + migrationLatestStoredFileTimestamp + "]";
    }
}
