/*
 * Base of REST answer objects: addError records each enum's name in an errors list that is created
 * on first use, keeps duplicates, and stays null until an error is added.
 */
package com.ixlatra.service.ui.http.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a REST handler's JSON answer. Its errors are written as {@code "errors":[NAME, ...]}, and
 * are left out when there are none.
 */
public abstract class ARestResponse {
    private List<String> errors;

    public void addError(final Enum<?> error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error.name());
    }
}
