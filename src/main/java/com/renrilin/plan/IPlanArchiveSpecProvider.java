package com.renrilin.plan;

/** Provides the archive specs of backup plans; the app is it. */
public interface IPlanArchiveSpecProvider {
}
