package com.renrilin.engine.v3.localstorage;

/** The v3 engine's local storage. */
public interface ILocalStorageService {
}
