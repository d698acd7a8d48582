/*
 * Volatile flags and the UI screen state for replacing another device; they are saved with the
 * service model. Setters change one field each and reset clears all three. None of them notifies
 * observers, so callers must call notifyObservers and save themselves.
 */
package com.ixlatra.service.model;

/**
 * Replacing another device: whether it is offered (the authority asked to reassign the identity),
 * whether a replacement is running, and where the UI's replace screens stand (null when the
 * replacement was not started from the UI).
 */
public class ReplaceDeviceModel extends Model {
    private static final long serialVersionUID = 1L;

    /**
     * Set through setAvailable and cleared by reset.
     */
    private volatile boolean available;
    private volatile boolean inProgress;
    private volatile String screenState;

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getScreenState() {
        return screenState;
    }

    /**
     * Back to no replacement offered or running.
     */
    public void reset() {
        // The three fields are written one by one, so a reader in between can see a mix of old and
        // new values.
        available = false;
        inProgress = false;
        screenState = null;
    }

    @Override
    public String toString() {
        return "ReplaceDeviceModel[available=" + available + ", inProgress=" + inProgress + ", screenState=" + screenState + "]";
    }
}
