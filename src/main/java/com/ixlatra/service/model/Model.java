/*
 * Base of the saved model parts that can be observed. Observers are held in a transient, lazily
 * created list, so they are never saved and must be added again to a part that was read back.
 * Notification calls them one after another on the caller's thread.
 */
package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A part of the model that others can watch: each observer is called with the model when it
 * notifies. Observers are not persisted.
 */
public abstract class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The field is transient and so comes back null after a part is read back from storage. That
     * is why it is created on first use instead of when the part is built.
     */
    private transient volatile List<Consumer<Model>> observers;

    private List<Consumer<Model>> observers() {
        List<Consumer<Model>> list = observers;
        // Double-checked creation: the volatile read skips the lock once the list exists. The lock
        // makes sure two first callers create only one list.
        if (list == null) {
            synchronized (this) {
                if (observers == null) {
                    // A copy-on-write list lets observers be added while a notification is
                    // running. An observer added mid-loop is not called in that pass.
                    observers = new CopyOnWriteArrayList<>();
                }
                list = observers;
            }
        }
        return list;
    }

    public void addObserver(Consumer<Model> observer) {
        observers().add(observer);
    }

    /**
     * Calls every observer on the calling thread; callers do this after releasing their own lock.
     */
    public void notifyObservers() {
        // An exception thrown by an observer leaves this method, and the observers after it are
        // not called.
        for (Consumer<Model> observer : observers()) {
            observer.accept(this);
        }
    }
}
