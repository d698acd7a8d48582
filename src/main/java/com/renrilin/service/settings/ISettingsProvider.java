package com.renrilin.service.settings;

/** Provides the agent's settings; the app is it. */
public interface ISettingsProvider {
}
