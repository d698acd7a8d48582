/*
 * Declares one call that returns a component's diagnostics as a Gson element.
 */
package com.renrilin.engine.v3;

import com.google.gson.JsonElement;

/**
 * A part of the backup engine that reports its state for diagnostics.
 */
public interface IEngineDiagResponder {
    JsonElement getDiagnostics();
}
