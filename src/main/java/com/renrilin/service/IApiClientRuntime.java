package com.renrilin.service;

/** The app's runtime as the UI message handlers receive it. */
public interface IApiClientRuntime {
}
