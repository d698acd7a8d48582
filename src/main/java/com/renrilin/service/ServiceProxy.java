package com.renrilin.service;

/** The universal tier's service proxy; the universal module binds it by name only. */
public class ServiceProxy {
}
