/*
 * Collects errors while the service handles a UI request and writes them into the reply's JSON.
 * Every read and write of the list holds the object's lock, so errors added from several threads
 * are not lost. getErrors hands out a copy, so a caller's changes never reach the message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.util.RestJsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's answer to a UI request: it succeeded when it holds no error. As JSON its errors are written as
 * {@code "errors":[{"id":"NAME","detail":"..."}]}.
 */
public abstract class AbstractServiceResponseMessage implements IServiceMessage {
    private static final long serialVersionUID = 1L;

    private List<CPErrors.Error> errors = new ArrayList<>();

    public synchronized void addError(final Enum<?> error) {
        addError(new CPErrors.Error(error));
    }

    /**
     * @param detail what the error is about, such as the address that could not be reached
     */
    public synchronized void addError(final Enum<?> error, final String detail) {
        addError(new CPErrors.Error(error, detail));
    }

    public synchronized void addError(final CPErrors.Error error) {
        errors.add(error);
    }

    public synchronized void clearErrors() {
        errors.clear();
    }

    /** A copy of the errors, in the order they were added. */
    public synchronized List<CPErrors.Error> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized boolean isSuccess() {
        return errors.isEmpty();
    }

    /** Whether the errors hold this one. */
    public synchronized boolean isError(final Enum<?> error) {
        // Ids are compared by identity, and enum constants are singletons, so this finds the
        // constant whatever detail was added with it.
        return errors.stream().anyMatch(e -> e.getId() == error);
    }

    /**
     * Takes the errors of another response of the same kind.
     */
    public void fromObject(final Object o) {
        // The other response's list is copied under its own lock before this one's lock is taken,
        // so the two locks are never held together. An argument of another type throws
        // ClassCastException.
        final List<CPErrors.Error> others = ((AbstractServiceResponseMessage) o).getErrors();
        synchronized (this) {
            errors = others;
        }
    }

    /** The message as JSON. */
    public String toJson() {
        synchronized (this) {
            return new RestJsonBuilder().create().toJson(this);
        }
    }

    @Override
    public synchronized String toString() {
        return getClass().getSimpleName() + (errors.isEmpty() ? " " : " errors=" + errors + " ");
    }
}
