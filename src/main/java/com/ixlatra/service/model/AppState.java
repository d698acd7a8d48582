/*
 * Volatile fields for login timing and the last reauthorization error, kept inside the service
 * model. ServiceModel.setAuthorized sets the last authorized time, and others set the interval and
 * the error. The fields are saved as JSON; the error is kept by its enum class and constant name.
 */
package com.ixlatra.service.model;

/**
 * The app's login bookkeeping: when it was last authorized, how long until the next
 * reauthorization, and the error of the last failed reauthorization (shown to the UI).
 */
public class AppState {
    private volatile long lastAuthorizedTime;
    private volatile long reauthorizeInterval;
    /**
     * The field is typed as any enum. The service's JSON adapter stores it by declaring class and
     * constant name, so it reads back as the same constant.
     */
    private volatile Enum<?> reauthorizeError;

    /**
     * 0 until the first authorization; it is kept through a deauthorize.
     */
    public long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    /**
     * Package-private: it is set only from ServiceModel.setAuthorized, with the current time on
     * each successful login.
     */
    void setLastAuthorizedTime(long lastAuthorizedTime) {
        this.lastAuthorizedTime = lastAuthorizedTime;
    }

    /**
     * Milliseconds until the next reauthorization: the authority's value after a login, or a
     * random retry interval after a failed one.
     */
    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval;
    }

    /**
     * Null when the last reauthorization did not fail.
     */
    public Enum<?> getReauthorizeError() {
        return reauthorizeError;
    }

    public void setReauthorizeError(Enum<?> reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    @Override
    public String toString() {
        return "AppState[lastAuthorizedTime=" + lastAuthorizedTime + ", reauthorizeInterval=" + reauthorizeInterval
            + ", reauthorizeError=" + reauthorizeError + "]";
    }
}
